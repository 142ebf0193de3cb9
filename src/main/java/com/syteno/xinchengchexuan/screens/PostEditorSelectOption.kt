/*
 * Holds one selectable option, whose swatch colors default to an empty list.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.ui.graphics.Color

internal data class PostEditorSelectOption(
    val value: String,
    val label: String,
    val swatchColors: List<Color> = emptyList()
)
