/*
 * Draws one bar of a waveform-style lazy list: the value at the index becomes the bar's height in
 * dp, drawn 3 dp wide with 1.5 dp rounded corners in the theme's button text color.
 */
package io.trtc.tuikit.atomicx.audiorecorder.audiorecorderimpl

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.basecomponent.theme.ColorScheme

/**
 * Helper class for lazy list items content rendering.
 */
private class ItemsIndexedItem(
    private val items: List<Float>,
    private val colors: ColorScheme
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The value is used as dp as it is, so 12.5f gives a bar 12.5 dp tall; the index must lie
        // inside items or the read throws.
        val height = items[index]
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(height.dp)
                .background(colors.textColorButton, RoundedCornerShape(1.5.dp))
        )
    }
}
