/*
 * Ends ViewModel-owned work when the DisposableEffect leaves composition: the message read count
 * is cleared first, then the audio player is destroyed.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.runtime.DisposableEffectResult
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageListViewModel

/**
 * Disposes message-list side effects owned by the ViewModel.
 */
private class MessageListDisposableResult(
    private val messageListViewModel: MessageListViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        messageListViewModel.clearMessageReadCount()
        messageListViewModel.destroyAudioPlayer()
    }
}
