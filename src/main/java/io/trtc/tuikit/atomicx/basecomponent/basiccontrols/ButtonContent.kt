package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

import androidx.compose.ui.graphics.painter.Painter

/**
 * ButtonContent defines the content of the button
 * - TextOnly: Text only
 * - IconOnly: Icon only
 * - IconWithText: Icon with text
 */
sealed class ButtonContent {
    data class TextOnly(val text: String) : ButtonContent()
    data class IconOnly(val painter: Painter) : ButtonContent()
    /**
     * Leaving out iconPosition puts the icon before the text. Data class equality compares text,
     * painter and position.
     */
    data class IconWithText(
        val text: String,
        val painter: Painter,
        val iconPosition: IconPosition = IconPosition.Start
    ) : ButtonContent()
}
