/*
 * Corner radius tokens in dp: a small value, and a larger one for cards.
 */
package com.syteno.xinchengchexuan.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object XccxRadius {
    val small: Dp = 4.dp
    val card: Dp = 8.dp
}
