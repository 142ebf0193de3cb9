/*
 * Shows content in a full-screen Compose dialog whose default properties drop the platform width
 * limit and let it draw behind the system bars. Inside the dialog it reaches the platform window,
 * swaps in a custom window animation, turns on the dim and keeps its amount in step with an
 * animated value, then sets system bar appearance before drawing content.
 */
package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

import android.view.WindowManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.utils.SetDialogSystemBarAppearance

/**
 * Full-screen Dialog with a custom window animation, an animated dim and the dialog system bar appearance.
 */
@Composable
fun FullScreenDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false
    ),
    content: @Composable () -> Unit
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = properties
    ) {
        val view = LocalView.current
        // If the parent is not a DialogWindowProvider, window is null and every window step below
        // is skipped.
        val dialogWindowProvider = view.parent as? DialogWindowProvider
        val window = dialogWindowProvider?.window
        /**
         * Override Dialog's default window animation.
         */
        window?.setWindowAnimations(R.style.BaseComponent_FullScreenDialog_Animation)
        val animatedDimAmount by animateFloatAsState(
            targetValue = 0.32f,
            animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
            label = "dialog_window_dim"
        )
        // SideEffect runs after each committed composition, so window attributes are only written
        // once composition succeeds.
        SideEffect {
            window?.apply {
                // The comparison skips rewriting attributes when the dim already matches.
                if (attributes.dimAmount != animatedDimAmount) {
                    addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    // Reassigning attributes, not only mutating them, makes the window apply the
                    // new dim.
                    attributes = attributes.apply {
                        dimAmount = animatedDimAmount
                    }
                }
            }
        }

        SetDialogSystemBarAppearance()
        content()
    }
}
