package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.syteno.xinchengchexuan.design.XccxInk

// The location sheet's handle and ink, which ComposableSingletonsMainScreens needs; the find-car
// screens bring the same two, and the copy that lands second goes.
internal val locationSheetInkColor = XccxInk

@Composable
internal fun SheetHandle() {
    Box(Modifier.size(36.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFFD8D2CE)))
}
