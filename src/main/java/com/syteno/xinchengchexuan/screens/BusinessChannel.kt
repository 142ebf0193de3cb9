package com.syteno.xinchengchexuan.screens

import androidx.compose.ui.graphics.Color

/**
 * One contact channel of the business-data screen, drawn as a bar in its colour.
 */
internal data class BusinessChannel(
    val label: String,
    val value: Long,
    val color: Color
)
