/*
 * Stand-in for the Tencent atomicx core (io.trtc.tuikit.atomicxcore) conversation list, over the IM
 * SDK stand-in: the logged-in user's one-to-one and group conversations, refetched whenever the SDK
 * reports a new or changed conversation (a message in or out, a read mark).
 */
package io.trtc.tuikit.atomicxcore.api.conversation

import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMConversationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.contact.ReceiveMessageOpt
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.toMessageInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class GroupAtType { AT_ME, AT_ALL, AT_ALL_AT_ME }

class GroupAtInfo(val atType: GroupAtType)

data class ConversationInfo(
    val conversationID: String = "",
    val title: String? = null,
    val avatarURL: String? = null,
    val unreadCount: Int = 0,
    val lastMessage: MessageInfo? = null,
    /** Seconds, as the SDK gives them. */
    val timestamp: Long = 0,
    val draft: String? = null,
    val receiveOption: ReceiveMessageOpt = ReceiveMessageOpt.RECEIVE,
    val groupAtInfoList: List<GroupAtInfo>? = null,
)

/**
 * In this stub the draft, receive option and group @ list stay at their defaults whatever the SDK
 * reports, though the IM SDK's V2TIMConversation carries its own draft text, receive option and
 * group @ info list.
 */
internal fun V2TIMConversation.toConversationInfo(): ConversationInfo {
    val last = lastMessage?.toMessageInfo()
    return ConversationInfo(conversationID.orEmpty(), showName, faceUrl, unreadCount, last, last?.timestamp ?: 0)
}

class ConversationListStore private constructor() {
    private val mutableConversationList = MutableStateFlow<List<ConversationInfo>>(emptyList())
    val conversationList: StateFlow<List<ConversationInfo>> = mutableConversationList

    private val listener = object : V2TIMConversationListener() {
        override fun onNewConversation(conversationList: MutableList<V2TIMConversation>?) = fetchConversationList(null)
        override fun onConversationChanged(conversationList: MutableList<V2TIMConversation>?) = fetchConversationList(null)
    }

    init {
        V2TIMManager.getConversationManager().addConversationListener(listener)
    }

    fun fetchConversationList(completion: CompletionHandler?) {
        V2TIMManager.getConversationManager().getConversationList(0, Int.MAX_VALUE, object : V2TIMValueCallback<V2TIMConversationResult> {
            override fun onSuccess(t: V2TIMConversationResult?) {
                mutableConversationList.value = t?.conversationList.orEmpty().map { it.toConversationInfo() }
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc.orEmpty())
            }
        })
    }

    /** Stops following the SDK; the list keeps its last value. */
    fun destroy() {
        V2TIMManager.getConversationManager().removeConversationListener(listener)
    }

    companion object {
        fun create(): ConversationListStore = ConversationListStore()
    }
}
