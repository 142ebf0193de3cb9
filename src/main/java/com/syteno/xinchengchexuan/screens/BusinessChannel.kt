package com.syteno.xinchengchexuan.screens

import androidx.compose.ui.graphics.Color

/**
 * File-private, so only code in this file can use it.
 */
private data class BusinessChannel(
    val label: String,
    val value: Long,
    val color: Color
)
