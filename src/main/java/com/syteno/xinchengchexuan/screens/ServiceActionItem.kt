/*
 * Holds one service action's code, icon with tint and background colors, title and summary text.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ServiceActionItem(
    val code: String,
    val icon: ImageVector,
    val title: String,
    val summary: String,
    val iconTint: Color,
    val iconBackground: Color,
)
