/*
 * Disposable effect result whose dispose does nothing, so disposal changes no state.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.runtime.DisposableEffectResult

private class ActionDialogBackgroundNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
