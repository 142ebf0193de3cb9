/*
 * Callback contract for video picking: a completion count and progress for each item.
 */
package io.trtc.tuikit.atomicx.videopicker

interface VideoPickerListener {

    fun onFinishedSelect(count: Int)

    fun onProgress(model: VideoPickerModel, index: Int, progress: Double)
}
