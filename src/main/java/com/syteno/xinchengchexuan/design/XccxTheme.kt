/*
 * Holds the brand colours, gradients, a Material 3 light colour scheme and a type scale, and
 * applies the scheme and type scale to content through XccxTheme. The named colours are public, so
 * code can use them directly as well as through the scheme. The gradients, border colours and
 * membership table colours are not mapped into the scheme, so they are only reachable by name.
 * Only a light scheme is defined.
 */
package com.syteno.xinchengchexuan.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each value is ARGB hex with an FF alpha, so every colour here is fully opaque.
 */
val XccxNavy = Color(0xFF00275B)
val XccxNavyDark = Color(0xFF001B42)
val XccxCyan = Color(0xFF5AABD6)
val XccxCyanStrong = Color(0xFF267DA6)
val XccxCyanSoft = Color(0xFFEAF8FC)
val XccxOrange = Color(0xFFFE5F01)
val XccxOrangeAction = Color(0xFFC94700)
val XccxOrangeSoft = Color(0xFFFFF0E8)
val XccxGreen = Color(0xFF22A979)
val XccxRed = Color(0xFFE85050)
val XccxInk = Color(0xFF17202A)
val XccxMuted = Color(0xFF6D7884)
val XccxLine = Color(0xFFE7EBEE)
val XccxCanvas = Color(0xFFF6F8F9)
val XccxSurface = Color(0xFFFFFFFF)
/**
 * No start or end offsets are given, so the gradient runs from the top-left to the bottom-right of
 * whatever area it fills.
 */
val XccxBrandGradient =
    Brush.linearGradient(
        listOf(
            Color(0xFFBFECFF),
            Color(0xFFC4F6FA),
            Color(0xFFE2FFF1),
        ),
    )
val XccxBrandBorder = Color(0xFF8BCFD8)
val XccxMembershipDisplayGradient =
    Brush.linearGradient(
        listOf(
            Color(0xFFFFF9F1),
            Color(0xFFFFF0E6),
        ),
    )
val XccxMembershipDisplayBorder = Color(0xFFF2C6A2)
val XccxMembershipTableHeader = Color(0xFFF5F7F8)
val XccxMembershipTableCurrent = Color(0xFFE8F6F3)
val XccxPrimaryActionDeepOrange = Color(0xFFEA5B31)
/**
 * The last stop reuses XccxPrimaryActionDeepOrange, so the gradient ends on the solid action
 * colour; changing that value changes both.
 */
val XccxPrimaryActionGradient =
    Brush.linearGradient(
        listOf(
            Color(0xFFF4A73D),
            Color(0xFFF08B27),
            XccxPrimaryActionDeepOrange,
        ),
    )

/**
 * The scheme is private, so UI code reads it through MaterialTheme.colorScheme inside XccxTheme.
 * Navy takes the primary role and orange the tertiary role. Any role not set here keeps the
 * defaults of lightColorScheme.
 */
private val xccxColorScheme =
    lightColorScheme(
        primary = XccxNavy,
        onPrimary = Color.White,
        primaryContainer = XccxCyanSoft,
        onPrimaryContainer = XccxNavy,
        secondary = XccxCyanStrong,
        onSecondary = Color.White,
        secondaryContainer = XccxCyanSoft,
        onSecondaryContainer = XccxNavy,
        tertiary = XccxOrange,
        onTertiary = Color.White,
        tertiaryContainer = XccxOrangeSoft,
        onTertiaryContainer = XccxOrangeAction,
        background = XccxCanvas,
        onBackground = XccxInk,
        surface = XccxSurface,
        onSurface = XccxInk,
        surfaceVariant = Color(0xFFF1F4F5),
        onSurfaceVariant = XccxMuted,
        error = XccxRed,
        onError = Color.White,
        outline = XccxLine,
    )

/**
 * Styles not set here keep the Material defaults. titleMedium and titleSmall are identical, so
 * both render at 14 sp semibold.
 */
private val xccxTypography =
    Typography(
        headlineSmall = TextStyle(fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold),
        titleLarge = TextStyle(fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.Bold),
        titleMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
        titleSmall = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
        bodyLarge = TextStyle(fontSize = 14.sp, lineHeight = 22.sp, fontWeight = FontWeight.Normal),
        bodyMedium = TextStyle(fontSize = 13.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal),
        bodySmall = TextStyle(fontSize = 11.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal),
        labelLarge = TextStyle(fontSize = 13.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold),
        labelMedium = TextStyle(fontSize = 11.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium),
        labelSmall = TextStyle(fontSize = 10.sp, lineHeight = 14.sp, fontWeight = FontWeight.Medium),
    )

/**
 * Only content placed inside this call sees the colours and type scale; shapes stay at the
 * Material defaults.
 */
@Composable
fun XccxTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = xccxColorScheme,
        typography = xccxTypography,
        content = content,
    )
}
