/* Stands in for the TUIKit atomicx dialog system bar helper (not in the vendored slice). */
package io.trtc.tuikit.atomicx.basecomponent.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/** Dark bar icons over the dialog's light content, as the kit's light theme has them. */
@Composable
fun SetDialogSystemBarAppearance() {
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window ?: return
    SideEffect {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }
}
