/*
 * Stand-in for the Tencent atomicx core (io.trtc.tuikit.atomicxcore) messages, over the IM SDK
 * stand-in: the message model, the input store that sends into a one-to-one or group conversation
 * and the list store that holds a conversation's history. The SDK stand-in carries text and images
 * only, so other message types are refused when sent.
 */
package io.trtc.tuikit.atomicxcore.api.message

import com.tencent.imsdk.v2.ImStore
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListener
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo
import com.tencent.imsdk.v2.V2TIMSendCallback
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

enum class MessageType { TEXT, IMAGE, VIDEO, SOUND, FILE, SYSTEM, MERGED }

enum class MessageStatus { SENDING, SEND_SUCCESS, SEND_FAIL, VIOLATION }

/** A forwarded chat record: its title, the lines shown in its bubble and the messages it holds. */
data class MergedMessage(val title: String? = null, val abstractList: List<String> = emptyList(), val messageList: List<MessageInfo> = emptyList())

data class CustomMessage(val data: String? = null)

data class MessageReceipt(val isPeerRead: Boolean = false, val readCount: Int = 0, val unreadCount: Int = 0)

data class MessageBody(
    var text: String? = null,
    /** A local file for an image to send; the uploaded image's URL once sent or received. */
    var originalImagePath: String? = null,
    var filePath: String? = null,
    var soundDuration: Int = 0,
    var fileName: String? = null,
    var fileSize: Long = 0,
    var thumbImagePath: String? = null,
    var originalImageWidth: Int = 0,
    var originalImageHeight: Int = 0,
    var videoSnapshotPath: String? = null,
    var videoSnapshotWidth: Int = 0,
    var videoSnapshotHeight: Int = 0,
    var videoDuration: Int = 0,
    var mergedMessage: MergedMessage? = null,
    var systemMessage: String? = null,
    var customMessage: CustomMessage? = null,
    var translatedText: String? = null,
    var asrText: String? = null,
)

data class MessageSender(
    val userID: String = "",
    val nickname: String? = null,
    val nameCard: String? = null,
    val friendRemark: String? = null,
)

data class MessageInfo(
    var msgID: String? = null,
    var isSelf: Boolean = true,
    var messageType: MessageType = MessageType.TEXT,
    var messageBody: MessageBody? = null,
    var status: MessageStatus = MessageStatus.SEND_SUCCESS,
    var sender: MessageSender = MessageSender(),
    /** Seconds, as the SDK gives them. */
    var timestamp: Long = 0,
    var rawMessage: V2TIMMessage? = null,
    var needReadReceipt: Boolean = false,
    var receipt: MessageReceipt? = null,
    var groupID: String? = null,
    /** Upload or download progress, 0 to 100. */
    var progress: Int = 0,
    var offlinePushInfo: V2TIMOfflinePushInfo? = null,
    /** The members a group text mentions, by user ID. */
    var atUserList: List<String> = emptyList(),
)

/** What changed in a conversation's message list. */
sealed class MessageEvent {
    class RecvMessage(val message: MessageInfo) : MessageEvent()
    class SendMessage(val message: MessageInfo) : MessageEvent()
    object FetchMessages : MessageEvent()
    object FetchMoreMessages : MessageEvent()
    class DeleteMessages(val messages: List<MessageInfo>) : MessageEvent()
}

internal fun V2TIMMessage.toMessageInfo(): MessageInfo {
    val image = imageElem
    // The SDK stand-in keeps one copy of an image, which serves as its thumbnail too.
    val imagePath = image?.let { it.imageList.firstOrNull()?.url ?: it.path }
    return MessageInfo(
        msgID = msgID,
        isSelf = isSelf,
        messageType = if (image != null) MessageType.IMAGE else MessageType.TEXT,
        status = if (status == V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL) MessageStatus.SEND_FAIL else MessageStatus.SEND_SUCCESS,
        messageBody = MessageBody(
            text = textElem?.text,
            originalImagePath = imagePath,
            thumbImagePath = imagePath,
        ),
        sender = MessageSender(sender.orEmpty(), sender?.let { ImStore.user(it).nickname }),
        timestamp = timestamp,
        rawMessage = this,
        needReadReceipt = needReadReceipt,
        receipt = receipt(),
        groupID = groupID,
        atUserList = groupAtUserList,
    )
}

private fun V2TIMMessage.receipt() = ImStore.readReceipt(this)?.let { (read, unread) -> MessageReceipt(readCount = read, unreadCount = unread) }

// One-to-one conversations ("c2c_<userID>") address a peer, group ones ("group_<groupID>") a group.
private fun peerOf(conversationID: String): String? = conversationID.takeIf { it.startsWith("c2c_") }?.removePrefix("c2c_")

private fun groupOf(conversationID: String): String? = conversationID.takeIf { it.startsWith("group_") }?.removePrefix("group_")

class MessageInputStore private constructor(val conversationID: String) {
    fun sendMessage(message: MessageInfo, completion: CompletionHandler?) {
        val peer = peerOf(conversationID)
        val group = groupOf(conversationID)
        if (peer == null && group == null) return completion?.onFailure(ImStore.ERR_INVALID_PARAMETERS, "只支持单聊和群聊会话") ?: Unit
        val manager = V2TIMManager.getMessageManager()
        val body = message.messageBody
        // A failed message is sent again as it stands, so it gives way to the one sent.
        val raw = message.rawMessage?.takeIf { message.status == MessageStatus.SEND_FAIL } ?: when (message.messageType) {
            MessageType.TEXT -> if (message.atUserList.isEmpty()) manager.createTextMessage(body?.text) else manager.createTextAtMessage(body?.text, message.atUserList)
            MessageType.IMAGE -> manager.createImageMessage(body?.originalImagePath)
            else -> return completion?.onFailure(ImStore.ERR_INVALID_PARAMETERS, "不支持的消息类型") ?: Unit
        }
        raw.needReadReceipt = message.needReadReceipt
        message.status = MessageStatus.SENDING
        manager.sendMessage(raw, peer, group, 0, false, null, object : V2TIMSendCallback<V2TIMMessage> {
            override fun onProgress(progress: Int) = Unit

            override fun onSuccess(t: V2TIMMessage?) {
                message.status = MessageStatus.SEND_SUCCESS
                message.msgID = t?.msgID
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                message.status = MessageStatus.SEND_FAIL
                completion?.onFailure(code, desc.orEmpty())
            }
        })
    }

    companion object {
        fun create(conversationID: String): MessageInputStore = MessageInputStore(conversationID)
    }
}

/**
 * A conversation's latest messages, newest first. While it follows the SDK, every change of its
 * conversation refetches them, and what it shows is marked read.
 */
class MessageListStore private constructor(val conversationID: String) {
    private val mutableMessageList = MutableStateFlow<List<MessageInfo>>(emptyList())
    val messageList: StateFlow<List<MessageInfo>> = mutableMessageList
    private val mutableMessageEvent = MutableSharedFlow<MessageEvent>(extraBufferCapacity = 16)
    /** What each fetch changed: the first fetch, older messages loaded, or a message sent or received. */
    val messageEvent: SharedFlow<MessageEvent> = mutableMessageEvent

    private val listener = object : V2TIMConversationListener() {
        override fun onNewConversation(conversationList: MutableList<V2TIMConversation>?) = refetchIfMine(conversationList)
        override fun onConversationChanged(conversationList: MutableList<V2TIMConversation>?) = refetchIfMine(conversationList)
    }

    // A receipt changes only the counts of the messages read, wherever the list holds them.
    private val receiptListener: (List<V2TIMMessage>) -> Unit = { read ->
        mutableMessageList.value = mutableMessageList.value.map { if (it.rawMessage in read) it.copy(receipt = it.rawMessage!!.receipt()) else it }
    }

    init {
        V2TIMManager.getConversationManager().addConversationListener(listener)
        ImStore.receiptListeners += receiptListener
    }

    private fun refetchIfMine(conversations: List<V2TIMConversation>?) {
        // As many as it holds, so older messages already loaded stay.
        if (conversations.orEmpty().any { it.conversationID == conversationID }) fetchMessageList(null, maxOf(30, messageList.value.size))
    }

    fun fetchMessageList(completion: CompletionHandler?, count: Int = 30) {
        val peer = peerOf(conversationID)
        val group = groupOf(conversationID)
        val manager = V2TIMManager.getMessageManager()
        val callback = object : V2TIMValueCallback<List<V2TIMMessage>> {
            override fun onSuccess(t: List<V2TIMMessage>?) {
                val held = mutableMessageList.value
                mutableMessageList.value = t.orEmpty().map { it.toMessageInfo() }
                // A newest message not held before arrived since, and tells how.
                val arrived = mutableMessageList.value.firstOrNull()?.takeIf { new -> held.none { it.msgID == new.msgID } }
                when {
                    held.isEmpty() -> MessageEvent.FetchMessages
                    arrived != null -> if (arrived.isSelf) MessageEvent.SendMessage(arrived) else MessageEvent.RecvMessage(arrived)
                    mutableMessageList.value.size > held.size -> MessageEvent.FetchMoreMessages
                    else -> null
                }?.let(mutableMessageEvent::tryEmit)
                if (group != null) manager.markGroupMessageAsRead(group, null) else manager.markC2CMessageAsRead(peer!!, null as V2TIMCallback?)
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc.orEmpty())
            }
        }
        when {
            peer != null -> manager.getC2CHistoryMessageList(peer, count, null, callback)
            group != null -> manager.getGroupHistoryMessageList(group, count, null, callback)
            else -> completion?.onFailure(ImStore.ERR_INVALID_PARAMETERS, "只支持单聊和群聊会话")
        }
    }

    /**
     * In a group, the messages that asked for a read receipt count the logged-in member as a reader.
     * One-to-one, the SDK stand-in keeps read marks per conversation, so reading any message reads them all.
     */
    fun sendMessageReadReceipts(messages: List<MessageInfo>) {
        val group = groupOf(conversationID)
        if (group != null) return V2TIMManager.getMessageManager().sendMessageReadReceipts(messages.mapNotNull { it.rawMessage }, null)
        val peer = peerOf(conversationID) ?: return
        if (messages.isNotEmpty()) V2TIMManager.getMessageManager().markC2CMessageAsRead(peer, null as V2TIMCallback?)
    }

    fun destroy() {
        V2TIMManager.getConversationManager().removeConversationListener(listener)
        ImStore.receiptListeners -= receiptListener
    }

    companion object {
        fun create(conversationID: String): MessageListStore = MessageListStore(conversationID)
    }
}
