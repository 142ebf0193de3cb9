/*
 * One selectable filter choice; it has no color swatches unless swatchColors and showsColorSwatch
 * are set.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.ui.graphics.Color

data class FindCarFilterOption(
    val code: String,
    val name: String,
    val swatchColors: List<Color> = emptyList(),
    val showsColorSwatch: Boolean = false
)
