/*
 * Draws a 16 dp circular selection marker in one of three looks, chosen from the enabled and
 * checked flags and coloured from the current theme. Disabled takes priority over checked, so a
 * disabled box never shows the tick. Otherwise a checked box is a filled circle with a check icon,
 * and an unchecked box is an outlined ring.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme

/**
 * 消息复选框组件
 *
 * 样式：
 * 1. 未选中：圆形外框，透明背景
 * 2. 选中：圆形填充，内含对勾
 * 3. 禁用：圆形填充背景
 */
@Composable
fun MessageCheckBox(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    checked: Boolean,
) {
    // Colours come from LocalTheme at composition time, so the marker follows whatever theme is in
    // effect where it is placed.
    val colors = LocalTheme.current.getColors()

    // The outer box fixes a 16 dp footprint, so all three states take the same space and rows do
    // not shift when selection toggles.
    Box(
        modifier = modifier.size(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // This branch is tested first, so enabled = false with checked = true still renders
            // the plain filled disabled circle.
            !enabled -> {
                // 禁用：圆形背景
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .background(
                            color = colors.scrollbarColorDefault,
                            shape = CircleShape,
                        ),
                )
            }
            checked -> {
                // 选中：圆形背景 + 对勾
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .background(
                            color = colors.textColorLink,
                            shape = CircleShape,
                        )
                        .padding(2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 2 dp padding leaves a 12 dp area that this icon fills, keeping a thin
                    // ring of the link colour around the tick.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "Checked",
                        modifier = Modifier.fillMaxSize(),
                        tint = colors.textColorButton,
                    )
                }
            }
            else -> {
                // 未选中：圆形外框
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .border(
                            width = 1.5.dp,
                            color = colors.scrollbarColorDefault,
                            shape = CircleShape,
                        ),
                )
            }
        }
    }
}
