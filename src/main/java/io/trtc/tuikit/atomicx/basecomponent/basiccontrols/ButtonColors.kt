package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

import androidx.compose.ui.graphics.Color

/**
 * Internal data class to hold button colors
 */
private data class ButtonColors(
    val backgroundColor: Color,
    val textColor: Color,
    val borderColor: Color
)
