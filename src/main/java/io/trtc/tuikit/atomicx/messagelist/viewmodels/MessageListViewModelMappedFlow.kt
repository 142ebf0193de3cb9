/*
 * Wraps an upstream flow of message lists so every collection passes through
 * MessageListViewModelMappedCollector, which reverses, filters and deduplicates each list.
 */
package io.trtc.tuikit.atomicx.messagelist.viewmodels

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** @suppress */
class MessageListViewModelMappedFlow(private val upstream: Flow<List<MessageInfo>>):
  Flow<List<MessageInfo>> {
  override suspend fun collect(collector: FlowCollector<List<MessageInfo>>) {
    upstream.collect(MessageListViewModelMappedCollector(collector))
  }
}
