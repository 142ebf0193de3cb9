/*
 * Renders one entry of a message list as a MessageItem when called with the lazy item scope and
 * the entry's index. Callback wrappers are remembered, so recomposition reuses them until their
 * inputs change.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

/**
 * Renders the MessageItem for one indexed entry of the message list
 */
internal class MessageListItemContent(
    private val items: List<MessageInfo>,
    private val onUserClick: (userId: String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if index falls outside items.
        val messageInfo = items[index]
        // animateItem is a LazyItemScope member, so it is reached through with(scope) to animate
        // the row's placement.
        val modifier = with(scope) { Modifier.animateItem() }
        MessageItem(
            modifier = modifier,
            index = index,
            message = messageInfo,
            onUserLongPress = remember(messageInfo) { MessageListInfoLambda(messageInfo) },
            onUserClick = remember(onUserClick) { MessageListUserClickLambda(onUserClick) }
        )
    }
}
