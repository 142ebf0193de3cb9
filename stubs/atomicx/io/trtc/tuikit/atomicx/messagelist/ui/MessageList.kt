/*
 * Stands in for the TUIKit atomicx MessageList entry point (not in the vendored slice): a
 * conversation's history from the core's MessageListStore as text and image bubbles, own messages at
 * the end side, kept scrolled to the newest. TUIKit's renderers for other message types, long-press
 * actions and read receipts are not part of this build.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.emojipicker.rememberEmojiKeyToName
import io.trtc.tuikit.atomicx.messagelist.utils.MessageUtils
import io.trtc.tuikit.atomicxcore.api.message.MessageListStore
import io.trtc.tuikit.atomicxcore.api.message.MessageType

@Composable
fun MessageList(conversationID: String, modifier: Modifier = Modifier) {
    val store = remember(conversationID) { MessageListStore.create(conversationID) }
    DisposableEffect(store) {
        store.fetchMessageList(null)
        onDispose { store.destroy() }
    }
    val messages by store.messageList.collectAsState()
    val listState = rememberLazyListState()
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    val colors = LocalTheme.current.colors
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(messages, key = { it.msgID.orEmpty() }) { message ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (message.isSelf) Arrangement.End else Arrangement.Start) {
                val bubble = Modifier
                    .widthIn(max = 260.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (message.isSelf) colors.bgColorBubbleOwn else colors.bgColorBubbleReciprocal)
                val imageUrl = message.messageBody?.originalImagePath
                if (message.messageType == MessageType.IMAGE && !imageUrl.isNullOrBlank()) {
                    AsyncImage(model = imageUrl, contentDescription = "图片消息", contentScale = ContentScale.Crop, modifier = bubble.heightIn(min = 60.dp, max = 240.dp))
                } else {
                    Text(rememberEmojiKeyToName(MessageUtils.getMessageAbstract(message)), modifier = bubble.padding(10.dp), color = colors.textColorPrimary, fontSize = 15.sp)
                }
            }
        }
    }
}
