package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

/**
 * IconPosition defines the position of the icon in the IconWithText content
 * - Start: Icon on the left side of the text
 * - End: Icon on the right side of the text
 */
sealed class IconPosition {
    /**
     * A separate type from the LabelIconPosition enum; values do not convert between them.
     */
    data object Start : IconPosition()
    data object End : IconPosition()
}
