package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

/**
 * ButtonType defines the layout form of the button
 * - Filled: Fill the background of the button
 * - Outlined: Empty background of the button
 * - NoBorder: No border
 */
sealed class ButtonType {
    /**
     * Sealed, so a `when` over these three objects needs no else branch.
     */
    data object Filled : ButtonType()
    data object Outlined : ButtonType()
    data object NoBorder : ButtonType()
}
