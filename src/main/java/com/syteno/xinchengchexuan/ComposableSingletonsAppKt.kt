/*
 * Holds three fixed composable button labels as Text lambdas in a RowScope, so the same instances
 * can be reused wherever they are drawn; the decline label is medium weight, the other two are
 * white and bold.
 */
package com.syteno.xinchengchexuan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsAppKt {
    @JvmField
    val DeclineAndExitLabel: @Composable RowScope.() -> Unit = { Text("不同意并退出", fontWeight = FontWeight.Medium) }
    @JvmField
    val AgreeAndContinueLabel: @Composable RowScope.() -> Unit = { Text("同意并继续", color = Color.White, fontWeight = FontWeight.Bold) }
    @JvmField
    val ReadAndAgreeLabel: @Composable RowScope.() -> Unit = { Text("已阅读并同意", color = Color.White, fontWeight = FontWeight.Bold) }
}
