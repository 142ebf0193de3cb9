/* Stands in for the TUIKit atomicx album picker's listener (not in the vendored slice): each picked file as it is ready, then the count. */
package io.trtc.tuikit.atomicx.albumpicker.interfaces

import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerModel

interface AlbumPickerListener {
    fun onFinishedSelect(count: Int)
    fun onProgress(model: AlbumPickerModel, index: Int, progress: Double)
}
