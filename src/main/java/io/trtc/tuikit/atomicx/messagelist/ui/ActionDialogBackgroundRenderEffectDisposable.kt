/*
 * Effect result that clears the held root view's render effect on disposal by setting it to null.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class ActionDialogBackgroundRenderEffectDisposable(
    private val rootView: View
) : DisposableEffectResult {
    override fun dispose() {
        rootView.setRenderEffect(null)
    }
}
