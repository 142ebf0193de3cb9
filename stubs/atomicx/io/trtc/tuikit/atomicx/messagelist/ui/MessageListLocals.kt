/*
 * Stands in for the TUIKit atomicx message list's shared pieces (not in the vendored slice): the
 * composition locals its items read, the renderer registry, the list config, scrolling to the
 * newest message, the action sheet row and the conversation picker row.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.basecomponent.config.AppBuilderConfig
import io.trtc.tuikit.atomicx.basecomponent.config.MessageAlignment
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.basecomponent.utils.EventBus
import io.trtc.tuikit.atomicx.contactlist.ui.ContactRow
import io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers.CreateGroupMessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers.DefaultMessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers.FileMessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers.ImageMessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers.MergeMessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers.SoundMessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers.SystemMessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers.TextMessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers.VideoMessageRenderer
import io.trtc.tuikit.atomicx.messagelist.utils.jsonData2Dictionary
import io.trtc.tuikit.atomicx.messagelist.viewmodels.MessageListViewModel
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageType

data class MessageListConfig(
    val alignment: MessageAlignment = AppBuilderConfig.messageAlignment,
    val isShowLeftAvatar: Boolean = true,
    val isShowLeftNickname: Boolean = true,
    val isShowRightAvatar: Boolean = true,
    val isShowRightNickname: Boolean = false,
    val isShowTimeMessage: Boolean = true,
    val isShowTimeInBubble: Boolean = false,
    val isShowSystemMessage: Boolean = true,
    val isShowUnsupportMessage: Boolean = true,
    val cellSpacing: Dp = 16.dp,
    val avatarSpacing: Dp = 8.dp,
)

val LocalMessageListConfig = staticCompositionLocalOf { MessageListConfig() }
val LocalMessageRenderConfig = compositionLocalOf { MessageRenderConfig() }
val LocalMessageListViewModel = compositionLocalOf<MessageListViewModel> { error("No MessageListViewModel provided") }

object MessageRendererRegistry {
    private val renderers = mapOf(
        MessageType.TEXT to TextMessageRenderer(),
        MessageType.IMAGE to ImageMessageRenderer(),
        MessageType.VIDEO to VideoMessageRenderer(),
        MessageType.SOUND to SoundMessageRenderer(),
        MessageType.FILE to FileMessageRenderer(),
        MessageType.SYSTEM to SystemMessageRenderer(),
        MessageType.MERGED to MergeMessageRenderer(),
    )
    private val unsupported = DefaultMessageRenderer()
    private val createGroup = CreateGroupMessageRenderer()

    // A group or community creation notice is a custom message whose JSON names it.
    fun getRenderer(message: MessageInfo): MessageRenderer =
        if (jsonData2Dictionary(message.messageBody?.customMessage?.data)?.get("businessID") == "group_create") createGroup
        else renderers[message.messageType] ?: unsupported
}

/** The newest message is the list's item 0, drawn at the bottom; loading older ones waits until the jump is done. */
internal suspend fun scrollToEnd(listState: LazyListState, isProgrammaticScroll: MutableState<Boolean>, canLoadMore: MutableState<Boolean>) =
    jumpToEnd(isProgrammaticScroll, canLoadMore) { listState.scrollToItem(0) }

internal suspend fun animateScrollToEnd(listState: LazyListState, isProgrammaticScroll: MutableState<Boolean>, canLoadMore: MutableState<Boolean>) =
    jumpToEnd(isProgrammaticScroll, canLoadMore) { listState.animateScrollToItem(0) }

private suspend fun jumpToEnd(isProgrammaticScroll: MutableState<Boolean>, canLoadMore: MutableState<Boolean>, scroll: suspend () -> Unit) {
    isProgrammaticScroll.value = true
    canLoadMore.value = false
    try {
        scroll()
    } finally {
        isProgrammaticScroll.value = false
        canLoadMore.value = true
    }
}

/** A long press on a sender's avatar, told to the input (which turns it into a mention). */
internal class MessageListInfoLambda(private val message: MessageInfo) : (String) -> Unit {
    override fun invoke(userID: String) {
        EventBus.post(mapOf("source" to "MessageList", "event" to "onUserLongPress", "userID" to userID, "message" to message))
    }
}

internal class MessageListUserClickLambda(private val onUserClick: (String) -> Unit) : (String) -> Unit {
    override fun invoke(userID: String) = onUserClick(userID)
}

@Composable
fun MessageAction(name: String, icon: Int, dangerousAction: Boolean, onClick: () -> Unit) {
    val colors = LocalTheme.current.colors
    val color = if (dangerousAction) colors.textColorError else colors.textColorPrimary
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(icon), contentDescription = null, tint = color)
        Text(name, Modifier.padding(start = 12.dp), color = color)
    }
}

@Composable
fun ConversationSelectorItem(conversation: ConversationInfo, isSelected: Boolean, onToggle: () -> Unit) =
    ContactRow(ContactInfo(conversation.conversationID, conversation.title, conversation.avatarURL), onToggle) {
        Checkbox(isSelected, { onToggle() })
    }
