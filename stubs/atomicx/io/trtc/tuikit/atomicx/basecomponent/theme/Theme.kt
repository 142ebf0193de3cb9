/*
 * Stands in for the TUIKit atomicx base component theme (not in the vendored slice): the colour
 * scheme the kit's pieces read through LocalTheme, in TUIKit's light palette.
 */
package io.trtc.tuikit.atomicx.basecomponent.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

data class ColorScheme(
    val bgColorDefault: Color = Color(0xFFF2F4F7),
    val bgColorOperate: Color = Color(0xFFFFFFFF),
    val bgColorInput: Color = Color(0xFFF0F2F5),
    // Light, so own text (textColorAntiPrimary), the all-read mark (textColorLink) and the grey
    // receipt marks drawn on it all show.
    val bgColorBubbleOwn: Color = Color(0xFFD5E4FF),
    val bgColorBubbleReciprocal: Color = Color(0xFFF0F2F5),
    val strokeColorSecondary: Color = Color(0xFFE7E9ED),
    val textColorPrimary: Color = Color(0xE6000000),
    val textColorSecondary: Color = Color(0x8C000000),
    val textColorTertiary: Color = Color(0x59000000),
    val textColorLink: Color = Color(0xFF1C66E5),
    val textColorError: Color = Color(0xFFE54545),
    val textColorButton: Color = Color(0xFFFFFFFF),
    val textColorAntiSecondary: Color = Color(0x8CFFFFFF),
    val buttonColorPrimaryDefault: Color = Color(0xFF1C66E5),
    val buttonColorSecondaryDefault: Color = Color(0xFFE7E9ED),
    val bgColorDialog: Color = Color(0xFFFFFFFF),
    val strokeColorModule: Color = Color(0xFFE7E9ED),
    val scrollbarColorDefault: Color = Color(0x33000000),
    val shadowColor: Color = Color(0x14000000),
    val bgColorElementMask: Color = Color(0x66000000),
    val textColorWarning: Color = Color(0xFFFF7200),
    // Only own text and voice use it, on the light own bubble.
    val textColorAntiPrimary: Color = Color(0xE6000000),
)

class Theme(val colors: ColorScheme = ColorScheme()) {
    @JvmName("colorScheme") fun getColors(): ColorScheme = colors
}

val LocalTheme = staticCompositionLocalOf { Theme() }

object Colors {
    val Transparent = Color.Transparent
    @get:JvmName("getLowerCaseTransparent") val transparent = Color.Transparent
    val white1 = Color.White
}
