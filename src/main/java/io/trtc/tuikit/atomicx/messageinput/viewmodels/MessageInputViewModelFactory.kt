/*
 * Supplies MessageInputViewModel instances to a ViewModelProvider, passing the store and a config
 * that defaults to ChatMessageInputConfig.
 */
package io.trtc.tuikit.atomicx.messageinput.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.trtc.tuikit.atomicx.messageinput.config.ChatMessageInputConfig
import io.trtc.tuikit.atomicx.messageinput.config.MessageInputConfigProtocol
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore

@Suppress("UNCHECKED_CAST")
class MessageInputViewModelFactory(
    val messageInputStore: MessageInputStore,
    private val messageInputConfig: MessageInputConfigProtocol = ChatMessageInputConfig()
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not checked, so a request for any other class fails with a
        // ClassCastException where the result is used.
        return MessageInputViewModel(messageInputStore, messageInputConfig) as T
    }
}
