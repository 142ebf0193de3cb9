/* Stands in for the TUIKit atomicx conversation list helpers (not in the vendored slice). */
package io.trtc.tuikit.atomicx.conversationlist.utils

import io.trtc.tuikit.atomicxcore.api.contact.ReceiveMessageOpt
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo

fun isUnread(conversation: ConversationInfo): Boolean = conversation.unreadCount > 0

// A muted conversation shows its count in the subtitle instead of a badge.
fun getNeedShowBadge(conversation: ConversationInfo): Boolean = conversation.receiveOption == ReceiveMessageOpt.RECEIVE

fun getNeedShowNotReceiveIcon(conversation: ConversationInfo): Boolean = conversation.receiveOption != ReceiveMessageOpt.RECEIVE
