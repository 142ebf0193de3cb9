package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

/**
 * LabelIconPosition defines the position of the icon relative to the label text
 * - Start: Icon on the left side of the text
 * - End: Icon on the right side of the text
 */
enum class LabelIconPosition {
    /**
     * Declaration order sets the ordinals: Start is 0, End is 1.
     */
    Start,
    End
}
