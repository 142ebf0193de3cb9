/*
 * Adapts MessageListViewModel to a CompletionHandler so the auxiliary text forward state is
 * cleared when the operation completes, whatever its outcome.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageListViewModel
import io.trtc.tuikit.atomicxcore.api.CompletionHandler

/**
 * Named completion handler for clearing the auxiliary text forward state.
 */
private class ClearAuxiliaryTextForwardCallback(
    private val messageListViewModel: MessageListViewModel,
) : CompletionHandler {
    override fun onSuccess() {
        messageListViewModel.clearAuxiliaryTextForward()
    }

    /**
     * Failure clears the same state, and code and desc are not used.
     */
    override fun onFailure(code: Int, desc: String) {
        messageListViewModel.clearAuxiliaryTextForward()
    }
}
