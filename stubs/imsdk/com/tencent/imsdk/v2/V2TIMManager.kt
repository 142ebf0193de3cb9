/*
 * Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2), whose real code is native and talks to the
 * Tencent IM cloud. The managers hand every call to ImStore, the in-process IM cloud.
 */
package com.tencent.imsdk.v2

object V2TIMManager {
    @JvmStatic fun getConversationManager(): V2TIMConversationManager = V2TIMConversationManager

    @JvmStatic fun getMessageManager(): V2TIMMessageManager = V2TIMMessageManager
}

object V2TIMConversationManager {
    fun getConversationList(nextSeq: Long, count: Int, callback: V2TIMValueCallback<V2TIMConversationResult>?) =
        ImStore.conversationPage(nextSeq, count, callback)

    fun addConversationListener(listener: V2TIMConversationListener) {
        ImStore.conversationListeners.addIfAbsent(listener)
    }

    fun removeConversationListener(listener: V2TIMConversationListener) {
        ImStore.conversationListeners.remove(listener)
    }
}

object V2TIMMessageManager {
    fun createTextMessage(text: String?): V2TIMMessage = V2TIMMessage(V2TIMTextElem(text), null)

    fun createTextAtMessage(text: String?, atUserList: List<String>?): V2TIMMessage =
        createTextMessage(text).also { it.groupAtUserList = atUserList.orEmpty() }

    fun createImageMessage(imagePath: String?): V2TIMMessage = V2TIMMessage(null, V2TIMImageElem(imagePath))

    /** To a receiver or to a group: the priority, online-only and offline push arguments are not used. */
    fun sendMessage(
        message: V2TIMMessage,
        receiver: String?,
        groupID: String?,
        priority: Int,
        onlineUserOnly: Boolean,
        offlinePushInfo: V2TIMOfflinePushInfo?,
        callback: V2TIMSendCallback<V2TIMMessage>?,
    ): String? = ImStore.send(message, receiver, groupID, callback)

    fun getC2CHistoryMessageList(userID: String, count: Int, lastMsg: V2TIMMessage?, callback: V2TIMValueCallback<List<V2TIMMessage>>?) =
        ImStore.history(userID, count, lastMsg, callback)

    fun markC2CMessageAsRead(userID: String, callback: V2TIMCallback?) = ImStore.markRead(userID, callback)

    // The store keys a group's thread and unread counts by its conversation ID.
    fun getGroupHistoryMessageList(groupID: String, count: Int, lastMsg: V2TIMMessage?, callback: V2TIMValueCallback<List<V2TIMMessage>>?) =
        ImStore.history("group_$groupID", count, lastMsg, callback)

    fun markGroupMessageAsRead(groupID: String, callback: V2TIMCallback?) = ImStore.markRead("group_$groupID", callback)

    fun sendMessageReadReceipts(messageList: List<V2TIMMessage>, callback: V2TIMCallback?) = ImStore.sendReadReceipts(messageList, callback)
}
