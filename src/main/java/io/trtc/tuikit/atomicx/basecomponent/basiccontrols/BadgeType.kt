package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

/**
 * BadgeType - Badge display type
 */
sealed class BadgeType {
    /**
     * Dot - Displays a simple dot
     */
    data object Dot : BadgeType()

    /**
     * Text - Displays text or numbers
     */
    data object Text : BadgeType()
}
