/*
 * Stands in for the TUIKit atomicx MessageList entry point (not in the vendored slice): a
 * conversation's history from the core's MessageListStore, each message drawn by the kit's own row
 * (MessageListItemContent) under a MessageListViewModel for the conversation. The list is newest
 * first, item 0 at the bottom, as the kit's list logic takes it: observeVisibleItems loads older
 * messages and sends read receipts, MessageEventCollector and scrollToBottomAfterAsr scroll to the
 * newest. Long-press actions are not part of this build.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageListViewModel

@Composable
fun MessageList(conversationID: String, modifier: Modifier = Modifier) {
    // The conversation's own store holds its view model, where the rows' viewModel<MessageListViewModel>() finds it.
    val owner = remember(conversationID) { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    val viewModel = viewModel(owner) { MessageListViewModel(conversationID) }
    DisposableEffect(viewModel) {
        viewModel.messageListStore.fetchMessageList(null)
        onDispose { viewModel.messageListStore.destroy() }
    }
    val messageList = viewModel.messageList.collectAsState()
    val shouldScrollToBottomAfterAsr = viewModel._shouldScrollToBottomAfterTranslation.collectAsState()
    val listState = rememberLazyListState()
    val isProgrammaticScroll = remember { mutableStateOf(false) }
    val canLoadMore = remember { mutableStateOf(true) }
    LaunchedEffect(viewModel) { observeVisibleItems(listState, viewModel, messageList, canLoadMore, isProgrammaticScroll) }
    LaunchedEffect(viewModel) {
        val collector = MessageEventCollector(listState, isProgrammaticScroll, canLoadMore)
        // The store tells of a change once its list has it; the lazy list takes the list in at the
        // next frame, and a scroll made before would hold on to the item that was newest.
        viewModel.messageListStore.messageEvent.collect { withFrameNanos {}; collector.emit(it) }
    }
    LaunchedEffect(shouldScrollToBottomAfterAsr.value) {
        scrollToBottomAfterAsr(viewModel, shouldScrollToBottomAfterAsr, listState, isProgrammaticScroll, canLoadMore)
    }
    CompositionLocalProvider(LocalMessageListViewModel provides viewModel, LocalViewModelStoreOwner provides owner) {
        val messages = messageList.value
        LazyColumn(modifier = modifier.fillMaxWidth(), state = listState, reverseLayout = true, contentPadding = PaddingValues(horizontal = 16.dp)) {
            items(messages.size, key = { messages[it].msgID.orEmpty() }) { MessageListItemContent(messages) {}(this, it) }
        }
    }
}
