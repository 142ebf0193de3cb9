/*
 * Runs on the IO dispatcher and sends read receipts only for messages sent by others that also ask
 * for a receipt.
 */
package io.trtc.tuikit.atomicx.messagelist.viewmodels

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine: Send read receipts
 * Executes in IO dispatcher
 */
internal class SendReadReceiptsCoroutine(val messages: List<MessageInfo>, val viewModel: MessageListViewModel) {
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        val messagesNeedingReadReceipt =
            messages.filter { !it.isSelf && it.needReadReceipt }

        // The store is called only when at least one message qualifies, so an empty or all-self
        // list makes no call.
        if (messagesNeedingReadReceipt.isNotEmpty()) {
            viewModel.messageListStore.sendMessageReadReceipts(messagesNeedingReadReceipt)
        }
    }
}
