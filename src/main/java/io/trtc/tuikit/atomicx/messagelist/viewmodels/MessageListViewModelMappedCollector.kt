package io.trtc.tuikit.atomicx.messagelist.viewmodels

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

import kotlinx.coroutines.flow.FlowCollector

/** @suppress */
class MessageListViewModelMappedCollector(private val unsafeFlow: FlowCollector<List<MessageInfo>>):
  FlowCollector<List<MessageInfo>> {
  override suspend fun emit(value: List<MessageInfo>) {
    // Example: [a, b, a2, blank], where a2 repeats a's ID, becomes [a2, b].
    val oldList = value
    val newList = oldList
      .asReversed()
      .filter { !it.msgID.isNullOrEmpty() }
      .distinctBy { it.msgID }
    unsafeFlow.emit(newList)
  }
}
