package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

/**
 * ButtonColorType defines the color scheme of the button
 * - Primary: Emphasize the most important actions
 * - Danger: Destructive operations that require additional caution
 * - Secondary: A group of operations with weak and equal hierarchies and marginal priority
 */
sealed class ButtonColorType {
    /**
     * Sealed, so a `when` over these three needs no else branch; a fourth subtype breaks such
     * expressions.
     */
    data object Primary : ButtonColorType()
    data object Danger : ButtonColorType()
    data object Secondary : ButtonColorType()
}
