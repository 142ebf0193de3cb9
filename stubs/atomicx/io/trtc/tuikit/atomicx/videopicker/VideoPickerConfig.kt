/* Stands in for the TUIKit atomicx video picker's config and result (not in the vendored slice). */
package io.trtc.tuikit.atomicx.videopicker

data class VideoPickerConfig(val maxCount: Int = 1, val gridCount: Int = 4, val primaryColor: String? = null)

class VideoPickerModel(val id: Long, val mediaPath: String, val mediaType: Int, val videoThumbnailPath: String?, val isOrigin: Boolean)
