package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import io.trtc.tuikit.atomicxcore.api.message.MessageEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

/**
 * Collects ViewModel message events and decides which of them should scroll the
 * timeline to the newest item.
 */
internal class MessageEventCollector(
    private val listState: LazyListState,
    private val isProgrammaticScroll: MutableState<Boolean>,
    private val canLoadMore: MutableState<Boolean>,
) : FlowCollector<MessageEvent> {
    override suspend fun emit(event: MessageEvent) {
        when (event) {
            is MessageEvent.RecvMessage -> {
                // With nothing visible the index counts as 0, so an empty list still scrolls.
                val firstVisibleIndex = listState.layoutInfo.visibleItemsInfo.firstOrNull()?.index ?: 0
                // A received message scrolls only when the first visible index is 0, 1 or 2;
                // otherwise the current position is kept.
                if (firstVisibleIndex > 2) return
                // Keep waiting for the next total-item update if the current one is empty.
                snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > 0 }
            }

            is MessageEvent.SendMessage -> {
                // Keep waiting for the next total-item update if the current one is empty.
                snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > 0 }
            }

            is MessageEvent.FetchMessages -> return
            is MessageEvent.FetchMoreMessages -> return
            is MessageEvent.DeleteMessages -> return
        }

        // Reached only for sent messages and qualifying received ones, once the list has at least
        // one item.
        scrollToEnd(listState, isProgrammaticScroll, canLoadMore)
    }
}
