package io.trtc.tuikit.atomicx.filepicker

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable so it can travel in an Intent or Bundle; defaults to one file. Written out by hand:
 * the parcelize compiler plugin does not run in this build.
 */
data class FilePickerConfig(
    val allowedMimeType: List<String> = emptyList(),
    val maxCount: Int = 1
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(allowedMimeType)
        dest.writeInt(maxCount)
    }

    companion object CREATOR : Parcelable.Creator<FilePickerConfig> {
        override fun createFromParcel(source: Parcel) = FilePickerConfig(source.createStringArrayList().orEmpty(), source.readInt())
        override fun newArray(size: Int) = arrayOfNulls<FilePickerConfig>(size)
    }
}
