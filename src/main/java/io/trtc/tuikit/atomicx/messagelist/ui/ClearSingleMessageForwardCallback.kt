/*
 * Adapts MessageListViewModel to a CompletionHandler so the single-message forward state is
 * cleared when the operation completes, whatever its outcome.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageListViewModel
import io.trtc.tuikit.atomicxcore.api.CompletionHandler

/**
 * Named completion handler for clearing the single-message forward state.
 */
private class ClearSingleMessageForwardCallback(
    private val messageListViewModel: MessageListViewModel,
) : CompletionHandler {
    override fun onSuccess() {
        messageListViewModel.clearSingleMessageForward()
    }

    /**
     * Failure clears the same state, and code and desc are not used.
     */
    override fun onFailure(code: Int, desc: String) {
        messageListViewModel.clearSingleMessageForward()
    }
}
