/*
 * Holds ready-made content lambdas for Row-based slots: three text labels, plus a retry label that
 * pairs a refresh icon with text. Each lambda is a RowScope extension, so it can be passed
 * straight to any composable whose content parameter takes a RowScope lambda. Because they are
 * vals of an object, every lambda is created once and each caller receives the same instance.
 */
package com.syteno.xinchengchexuan.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syteno.xinchengchexuan.design.xccxMuted

internal object ComposableSingletonsAppComponents {
    val BindWechatLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "换绑微信号",
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
    val UnbindWechatLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "解绑微信号",
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
    val CancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = xccxMuted,
            fontSize = 12.sp
        )
    }
    /**
     * The icon has no content description, so accessibility services read only the text. The 16sp
     * line height matches the 16dp icon height.
     */
    val RetryLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "重试",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp
        )
    }
}
