package io.trtc.tuikit.atomicx.filepicker

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Parcelable so it can travel in an Intent or Bundle; defaults to one file.
 */
@Parcelize
data class FilePickerConfig(
    val allowedMimeType: List<String> = emptyList(),
    val maxCount: Int = 1
) : Parcelable
