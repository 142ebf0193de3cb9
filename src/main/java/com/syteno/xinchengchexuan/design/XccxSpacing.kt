/*
 * Spacing scale in dp that grows in 4 dp steps up to lg at 16, then jumps to xl at 24.
 */
package com.syteno.xinchengchexuan.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object XccxSpacing {
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 24.dp
}
