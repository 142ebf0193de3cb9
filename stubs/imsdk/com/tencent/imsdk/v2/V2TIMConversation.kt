/* Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2): conversations, as snapshots of ImStore. */
package com.tencent.imsdk.v2

/**
 * Snapshot built by ImStore, without the SDK class's draft text and pinned state.
 */
class V2TIMConversation internal constructor(
    val type: Int,
    val conversationID: String?,
    val userID: String?,
    val showName: String?,
    val faceUrl: String?,
    val unreadCount: Int,
    val lastMessage: V2TIMMessage?,
) {
    companion object {
        const val V2TIM_C2C = 1
        const val V2TIM_GROUP = 2
    }
}

class V2TIMConversationResult internal constructor(
    val conversationList: List<V2TIMConversation>,
    val nextSeq: Long,
    val isFinished: Boolean,
)

abstract class V2TIMConversationListener {
    open fun onNewConversation(conversationList: MutableList<V2TIMConversation>?) {}
    open fun onConversationChanged(conversationList: MutableList<V2TIMConversation>?) {}
    open fun onTotalUnreadMessageCountChanged(totalUnreadCount: Long) {}
}
