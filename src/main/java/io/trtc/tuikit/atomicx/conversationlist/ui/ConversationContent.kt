package io.trtc.tuikit.atomicx.conversationlist.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Badge
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.conversationlist.utils.getNeedShowBadge
import io.trtc.tuikit.atomicx.conversationlist.utils.getNeedShowNotReceiveIcon
import io.trtc.tuikit.atomicx.conversationlist.utils.isUnread
import io.trtc.tuikit.atomicx.emojipicker.rememberEmojiKeyToName
import io.trtc.tuikit.atomicx.messagelist.utils.MessageUtils
import io.trtc.tuikit.atomicxcore.api.contact.ReceiveMessageOpt
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.GroupAtType
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus

@Composable
fun ConversationContent(profile: ConversationDisplayProfile? = null) {
    val conversation = LocalConversation.current
    val colors = LocalTheme.current.colors
    val conversationID = conversation.conversationID.orEmpty()
    val raw = conversationID.removePrefix("c2c_")
    val fallbackName = conversation.title?.trim().orEmpty().let { title ->
        if (title.isNotEmpty() && title != conversationID && title != raw) {
            title
        } else {
            "用户"
        }
    }
    val displayName = profile?.displayName?.trim()?.takeIf { it.isNotEmpty() } ?: fallbackName
    val subTitleContent = rememberEmojiKeyToName(
        MessageUtils.getMessageAbstract(conversation.lastMessage)
    )
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        BoxWithConstraints {
            Column(
                modifier = Modifier.widthIn(max = maxWidth * 0.8f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = displayName,
                    color = colors.textColorPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.W600,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = buildSubTitleAnnotatedString(
                        conversation, subTitleContent
                    ),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.W400,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        Spacer(modifier = Modifier.weight(1f).widthIn(min = 16.dp))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.End
        ) {
            Row(verticalAlignment = Alignment.Top) {
                if (getNeedShowNotReceiveIcon(conversation)) {
                    Icon(
                        painter = painterResource(R.drawable.conversation_list_not_receive_icon),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.textColorSecondary
                    )
                } else {
                    Spacer(modifier = Modifier.height(2.dp))
                    if (isUnread(conversation) && getNeedShowBadge(conversation)) {
                        Badge(
                            content = if (conversation.unreadCount > 99) {
                                "99+"
                            } else if (conversation.unreadCount > 0) {
                                conversation.unreadCount.toString()
                            } else {
                                "1"
                            }
                        )
                    } else {
                        Box(modifier = Modifier.size(18.dp))
                    }
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                when (conversation.lastMessage?.status) {
                    MessageStatus.SEND_FAIL, MessageStatus.VIOLATION -> {
                        Text(
                            modifier = Modifier
                                .size(12.dp)
                                .background(
                                    color = colors.textColorError,
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 4.dp)
                                .clip(CircleShape)
                                .wrapContentSize(),
                            text = "!",
                            color = colors.textColorButton,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.W600,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    }

                    MessageStatus.SENDING -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(10.dp),
                            color = colors.textColorAntiSecondary,
                            strokeWidth = 1.5.dp,
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    }

                    else -> {}
                }
                Text(
                    text = MessageUtils.convertDateToYMDStr(conversation.timestamp * 1000L),
                    color = colors.textColorSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.W400,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun buildSubTitleAnnotatedString(
    conversation: ConversationInfo,
    defaultSubTitle: String
): AnnotatedString {
    val colors = LocalTheme.current.colors
    val atTagText = buildAtTagText(conversation)
    val draftPrefix = stringResource(R.string.conversation_list_draft_prefix)
    return buildAnnotatedString {
        when {
            !conversation.draft.isNullOrEmpty() -> {
                if (atTagText.isNotEmpty()) {
                    withStyle(style = SpanStyle(color = colors.textColorError)) {
                        append(atTagText)
                    }
                }
                withStyle(style = SpanStyle(color = colors.textColorError)) {
                    append(draftPrefix)
                }
                withStyle(style = SpanStyle(color = colors.textColorSecondary)) {
                    append(" ")
                    append(rememberEmojiKeyToName(conversation.draft.orEmpty()))
                }
            }

            atTagText.isNotEmpty() -> {
                withStyle(style = SpanStyle(color = colors.textColorError)) {
                    append(atTagText)
                }
                withStyle(style = SpanStyle(color = colors.textColorSecondary)) {
                    append(" ")
                    append(defaultSubTitle)
                }
            }

            conversation.receiveOption != ReceiveMessageOpt.RECEIVE && conversation.unreadCount > 0 -> {
                withStyle(style = SpanStyle(color = colors.textColorSecondary)) {
                    append("[")
                    append(conversation.unreadCount.toString())
                    append(stringResource(R.string.conversation_list_message_count_unit))
                    append("] ")
                    append(defaultSubTitle)
                }
            }

            else -> {
                withStyle(style = SpanStyle(color = colors.textColorSecondary)) {
                    append(defaultSubTitle)
                }
            }
        }
    }
}

// Builds the "@all" / "@me" prefix for unread group conversations.
@Composable
private fun buildAtTagText(conversation: ConversationInfo): String {
    if (conversation.unreadCount <= 0) return ""
    val conversationID = conversation.conversationID.orEmpty()
    val isGroupConversation = conversationID.startsWith("group_")
    if (!isGroupConversation) return ""
    val atInfoList = conversation.groupAtInfoList ?: return ""
    if (atInfoList.isEmpty()) return ""

    val atAllPrefix = stringResource(R.string.conversation_list_at_all_prefix)
    val atMePrefix = stringResource(R.string.conversation_list_at_me_prefix)
    var isAtAll = false
    var isAtMe = false
    atInfoList.forEach { atInfo ->
        when (atInfo.atType) {
            GroupAtType.AT_ME -> isAtMe = true
            GroupAtType.AT_ALL -> isAtAll = true
            GroupAtType.AT_ALL_AT_ME -> {
                isAtMe = true
                isAtAll = true
            }
        }
    }
    return buildString {
        if (isAtAll) {
            append(atAllPrefix)
        }
        if (isAtMe) {
            append(atMePrefix)
        }
    }
}
