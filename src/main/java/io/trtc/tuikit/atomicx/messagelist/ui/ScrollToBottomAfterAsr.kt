package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageListViewModel
import kotlinx.coroutines.delay

/**
 * When a scroll to the bottom after ASR is requested, scrolls to the end after a
 * short delay and then clears the request in the ViewModel.
 */
internal suspend fun scrollToBottomAfterAsr(
    messageListViewModel: MessageListViewModel,
    shouldScrollToBottomAfterAsr: State<Boolean>,
    listState: LazyListState,
    isProgrammaticScroll: MutableState<Boolean>,
    canLoadMore: MutableState<Boolean>,
) {
    // With no pending request this returns at once and leaves the request untouched.
    if (!shouldScrollToBottomAfterAsr.value) return

    delay(100)
    animateScrollToEnd(listState, isProgrammaticScroll, canLoadMore)
    // Cleared only after the scroll; cancellation during the 100 ms delay leaves the request set.
    messageListViewModel.clearScrollToBottomAfterAsr()
}
