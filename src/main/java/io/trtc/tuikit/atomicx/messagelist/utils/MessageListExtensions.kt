package io.trtc.tuikit.atomicx.messagelist.utils

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType

/**
 * Check if the read receipt should be shown for this message:
 * - Sent by self
 * - Needs read receipt
 * - Status is SEND_SUCCESS
 * - Message type is not SYSTEM
 */
fun MessageInfo.isShowReadReceipt(): Boolean {
    // All four must hold, so a self-sent message that is still sending or has failed shows no
    // receipt.
    return isSelf
            && needReadReceipt
            && status == MessageStatus.SEND_SUCCESS
            && messageType != MessageType.SYSTEM
}

/**
 * Display name for the sender: first non-empty of nameCard/nickname/friendRemark/userID
 */
val MessageInfo.senderDisplayName: String
    get() = listOfNotNull(
        sender.nameCard,
        sender.nickname,
        sender.friendRemark,
        sender.userID
    ).firstOrNull { it.isNotEmpty() } ?: ""

/**
 * Whether the message is read by all members:
 * - C2C: peer read
 * - Group: unread member count == 0
 */
fun MessageInfo.isAllRead(): Boolean {
    // A null or empty groupID means single chat. A missing receipt counts as not all read.
    return receipt?.let {
        if (groupID.isNullOrEmpty())
            it.isPeerRead // single chat
        else
            it.unreadCount == 0 // group chat
    } ?: false
}

/**
 * Whether the message is unread:
 * - C2C: peer not read
 * - Group: read member count == 0
 */
fun MessageInfo.isUnread(): Boolean {
    // A missing receipt counts as unread, so such a message is both unread and not all read.
    return receipt?.let {
        if (groupID.isNullOrEmpty())
            !it.isPeerRead // single chat
        else
            it.readCount == 0 // group chat
    } ?: true
}
