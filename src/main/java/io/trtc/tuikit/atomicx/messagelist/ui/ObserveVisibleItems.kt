/*
 * Watches the lazy list's visible items and sends read receipts for the messages on screen. When
 * loading is allowed, it also requests paging near either end of the list. snapshotFlow emits
 * again whenever the visible item info changes. Collection suspends until the calling scope is
 * cancelled.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageListViewModel
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.observeVisibleItems(
    listState: LazyListState,
    messageListViewModel: MessageListViewModel,
    messageList: State<List<MessageInfo>>,
    canLoadMore: MutableState<Boolean>,
    isProgrammaticScroll: MutableState<Boolean>
) {
    snapshotFlow {
        listState.layoutInfo.visibleItemsInfo
    }.collect { visibleItemsInfo ->
        launch {
            // Receipts are sent in a child coroutine, so they do not hold up the load checks
            // below; getOrNull drops indices past the current list end.
            val visibleMessages = visibleItemsInfo.mapNotNull { itemInfo ->
                messageList.value.getOrNull(itemInfo.index)
            }
            messageListViewModel.sendReadReceipts(visibleMessages)
        }

        // Only check what to load when loading is enabled and the scroll is not programmatic
        if (canLoadMore.value && !isProgrammaticScroll.value) {
            // -1 marks an empty viewport.
            val firstVisibleItem = visibleItemsInfo.firstOrNull()?.index ?: -1
            val lastVisibleItem = visibleItemsInfo.lastOrNull()?.index ?: -1
            // Indices 0 to 2 request newer messages, while -1 fails this range.
            if (firstVisibleItem in 0..2) {
                messageListViewModel.loadMoreNewerMessage()
            }
            // With 50 messages, a last visible index of 47 or more requests older ones; the >= 0
            // guard skips an empty viewport even when the list is short.
            if (lastVisibleItem >= 0 && lastVisibleItem >= messageList.value.size - 3) {
                messageListViewModel.loadMoreOlderMessage()
            }
        }
    }
}
