package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syteno.xinchengchexuan.design.XccxLine
import com.syteno.xinchengchexuan.design.xccxInk

/** The drag handle at the top of the main screens' bottom sheets. */
@Composable
internal fun SheetHandle() {
    Box(Modifier.padding(vertical = 8.dp).size(width = 36.dp, height = 4.dp).background(XccxLine, RoundedCornerShape(2.dp)))
}

// The location sheet's ink; the same colour as the shared ink for now.
internal val locationSheetInkColor = xccxInk
