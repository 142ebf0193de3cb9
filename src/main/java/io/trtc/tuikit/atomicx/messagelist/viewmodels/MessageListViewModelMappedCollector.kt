/*
 * Transforms each upstream message list before handing it to the wrapped downstream collector.
 */
package io.trtc.tuikit.atomicx.messagelist.viewmodels

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

import kotlinx.coroutines.flow.FlowCollector

/** @suppress */
class MessageListViewModelMappedCollector(private val downstream: FlowCollector<List<MessageInfo>>):
  FlowCollector<List<MessageInfo>> {
  override suspend fun emit(value: List<MessageInfo>) {
    // The list is reversed before distinctBy, so the duplicate nearest the original end wins: [A,
    // B, A'] with A and A' sharing a msgID becomes [A', B].
    val newList = value
      .asReversed()
      .filter { !it.msgID.isNullOrEmpty() }
      .distinctBy { it.msgID }
    downstream.emit(newList)
  }
}
