/*
 * Ends the input area's disposable effect: it disposes the edit text state, then saves the current
 * inputTextState value as a draft through the view model.
 */
package io.trtc.tuikit.atomicx.messageinput.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import io.trtc.tuikit.atomicx.messageinput.viewmodels.MessageInputViewModel

class InputDraftDisposable(
    private val editTextState: AndroidEditTextState,
    private val messageInputViewModel: MessageInputViewModel,
    private val inputTextState: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        editTextState.dispose()
        messageInputViewModel.saveDraft(inputTextState.value)
    }
}
