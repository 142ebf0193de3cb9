package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxLine

// The city sheet's handle and ink, which ComposableSingletonsMainScreens names; they belong with
// the find-car home screen and this file goes once that screen is in.
internal val locationSheetInkColor = XccxInk

@Composable
internal fun SheetHandle() {
    Box(Modifier.size(36.dp, 4.dp).background(XccxLine, RoundedCornerShape(2.dp)))
}
