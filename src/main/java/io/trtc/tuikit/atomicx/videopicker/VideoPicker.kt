/*
 * Opens the shared album picker limited to videos, and relays its callbacks to the caller's video
 * listener. Each album model is converted into a video model as progress is reported.
 */
package io.trtc.tuikit.atomicx.videopicker

import io.trtc.tuikit.atomicx.albumpicker.AlbumPicker
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerConfig
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerModel
import io.trtc.tuikit.atomicx.albumpicker.PickMode
import io.trtc.tuikit.atomicx.albumpicker.interfaces.AlbumPickerListener

object VideoPicker {

    fun pickVideos(videoPickerConfig: VideoPickerConfig = VideoPickerConfig(), listener: VideoPickerListener) {
        // Only maxCount, gridCount and primaryColor come from the video config; any other album
        // options keep their defaults.
        AlbumPicker.pickMedia(
            AlbumPickerConfig(
                pickMode = PickMode.VIDEO,
                maxCount = videoPickerConfig.maxCount,
                gridCount = videoPickerConfig.gridCount,
                primaryColor = videoPickerConfig.primaryColor
            ),
            object : AlbumPickerListener {
                override fun onFinishedSelect(count: Int) {
                    // The selected count is forwarded unchanged.
                    listener.onFinishedSelect(count)
                }

                override fun onProgress(model: AlbumPickerModel, index: Int, progress: Double) {
                    // Only the id, path, media type, thumbnail path and origin flag are copied
                    // into the video model; index and progress pass through as given.
                    val videoModel = VideoPickerModel(
                        id = model.id,
                        mediaPath = model.mediaPath,
                        mediaType = model.mediaType,
                        videoThumbnailPath = model.videoThumbnailPath,
                        isOrigin = model.isOrigin
                    )
                    listener.onProgress(videoModel, index, progress)
                }
            }
        )
    }
}
