/*
 * Video album entry; adds an integer duration that defaults to zero.
 */
package io.trtc.tuikit.atomicx.albumpicker.model

class VideoBean(
    var duration: Int = 0,
) : BaseBean()
