/*
 * Holds one cost part: its label, its amount as ready text, its ratio and its display colour.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.ui.graphics.Color

internal data class CostCompositionPreview(
    val label: String,
    val amount: String,
    val ratio: Float,
    val color: Color,
)
