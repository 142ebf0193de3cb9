package io.trtc.tuikit.atomicx.messageinput.utils

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity

/**
 * Remember the keyboard state
 */
@Composable
fun rememberKeyboardState(): KeyboardState {
    val activity = LocalActivity.current
    val density = LocalDensity.current
    // Without an activity, window and decorView are null, and the null decorView is still passed
    // to attach and detach.
    val window = activity?.window
    val decorView = remember(window) {
        window?.decorView
    }
    // Keyed on activity, so a new activity starts with fresh state.
    val state = remember(activity) {
        KeyboardState()
    }
    // Ensure adjustResize is applied
    LaunchedEffect(activity) {
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
    // Update keyboard height from IME insets
    val imeInsetsBottom = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    // This runs on every recomposition, so keyboardHeight follows the live IME inset in dp.
    state.keyboardHeight.value = imeInsetsBottom
    // Create and save keyboard adjustment listener
    val keyboardListener = remember(state, density) {
        object : KeyBoardAdjustListener {
            /**
             * keyBoardHeight arrives in pixels, so at density 2.75, 825 px becomes 300 dp.
             */
            override fun onStart(isShow: Boolean, keyBoardHeight: Float) {
                // Convert pixel to dp
                val keyboardHeightDp = density.toDp(keyBoardHeight)
                // Update maxHeight first
                state.keyboardMaxHeight.value = keyboardHeightDp
                // Directly set action type based on isShow
                if (isShow) {
                    state.keyboardActionState.value = KeyboardActionType.Showing
                } else {
                    state.keyboardActionState.value = KeyboardActionType.Hiding
                }
            }

            /**
             * Intermediate heights are not tracked here because keyboardHeight already comes from
             * IME insets.
             */
            override fun onProgress(isShow: Boolean, currentKeyBoardHeight: Float) {
            }

            override fun onEnd(isShow: Boolean, keyBoardHeight: Float) {
                // Directly set action type based on isShow
                if (isShow) {
                    state.keyboardActionState.value = KeyboardActionType.Showed
                } else {
                    state.keyboardActionState.value = KeyboardActionType.Hided
                }
            }
        }
    }
    // A density change yields a new listener, so the old one is detached before the new one
    // attaches.
    DisposableEffect(decorView, keyboardListener) {
        // Attach listeners using KeyboardAdjustHelper
        KeyboardAdjustHelper.attachKeyboardAdjustments(
            decorView,
            keyboardListener
        )

        onDispose {
            // Clean up
            KeyboardAdjustHelper.detachKeyboardAdjustments(decorView)
        }
    }
    return state
}
