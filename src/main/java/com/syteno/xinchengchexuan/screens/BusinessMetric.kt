package com.syteno.xinchengchexuan.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each metric carries its own icon background and tint colors.
 */
internal data class BusinessMetric(
    val label: String,
    val value: Long,
    val icon: ImageVector,
    val iconBackground: Color,
    val iconTint: Color
)
