/*
 * Sends one text message to every listed conversation through its own MessageInputStore. Each send
 * gets a SendAuxiliaryTextCompletion built on the same two counters, the full ID list and the
 * caller's completion.
 */
package io.trtc.tuikit.atomicx.messagelist.viewmodels

import io.trtc.tuikit.atomicx.basecomponent.config.AppBuilderConfig
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MessageBody
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import kotlin.jvm.internal.Ref

internal class SendAuxiliaryTextCoroutine(
val conversationIDList: List<String>,
val viewModel: MessageListViewModel,
val text: String,
val completion: CompletionHandler) {

operator fun invoke() {
// Counters shared by all send callbacks
val successCount = Ref.IntRef()
// IntRef objects are mutable and shared by reference, so every completion object created below
// sees the same counts.
val failureCount = Ref.IntRef()
// With an empty list nothing is sent, and this method never calls completion itself.
conversationIDList.forEach { conversationID ->
val store = MessageInputStore.create(conversationID)
// Each message is built separately, because the offline push info depends on both the conversation
// ID and the message itself.
val msg = MessageInfo().apply {
messageType = MessageType.TEXT
messageBody = MessageBody().apply {
text = this@SendAuxiliaryTextCoroutine.text
}
// Check if read receipt is enabled in global config
needReadReceipt = AppBuilderConfig.enableReadReceipt
// Set offline push info for conversation
offlinePushInfo = viewModel.createOfflinePushInfoForConversation(conversationID, this)
}
store.sendMessage(msg, SendAuxiliaryTextCompletion(successCount, failureCount, conversationIDList, completion))
}
}
}
