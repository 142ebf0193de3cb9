/*
 * Stands in for the TUIKit atomicx message list view models (not in the vendored slice), over the
 * atomicx core MessageListStore: a conversation's messages, selection, audio playback, image
 * viewing, the speech-to-text and translation lines, forwarding and highlights; and the messages
 * of a forwarded chat record for its detail page.
 */
package io.trtc.tuikit.atomicx.messagelist.viewmodels

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import io.trtc.tuikit.atomicx.imageviewer.ImageElement
import io.trtc.tuikit.atomicx.imageviewer.ImageViewer
import io.trtc.tuikit.atomicx.messagelist.ui.AudioPlayingState
import io.trtc.tuikit.atomicx.messagelist.utils.DateTimeUtils
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.MessageListStore
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.jvm.internal.Ref

/** An entry of the long-press action sheet. */
class MessageUIAction(val name: String, val icon: Int, val dangerousAction: Boolean = false, val action: (MessageInfo) -> Unit)

/** Counts the answers of a multi-conversation send, and tells the caller once all have answered. */
internal class SendAuxiliaryTextCompletion(
    private val successCount: Ref.IntRef,
    private val failureCount: Ref.IntRef,
    private val conversationIDList: List<String>,
    private val completion: CompletionHandler,
) : CompletionHandler {
    override fun onSuccess() = answered { successCount.element++ }
    override fun onFailure(code: Int, desc: String) = answered { failureCount.element++ }

    private fun answered(count: () -> Unit) {
        count()
        if (successCount.element + failureCount.element < conversationIDList.size) return
        if (failureCount.element == 0) completion.onSuccess() else completion.onFailure(-1, "${failureCount.element} failed")
    }
}

class HighlightConfig(val flashCount: Int = 3, val flashDuration: Long = 300)
class HighlightRequest(val config: HighlightConfig = HighlightConfig())

/** Messages to flash (for example one jumped to from a search), by message ID. */
object HighlightManager {
    val highlights = MutableStateFlow<Map<String, HighlightRequest>>(emptyMap())
}

open class MessageListViewModel(val conversationID: String = "") : ViewModel() {
    val messageListStore by lazy { MessageListStore.create(conversationID) }
    open val messageList: StateFlow<List<MessageInfo>> get() = messageListStore.messageList
    val currentUserID: String? get() = LoginStore.shared.loginState.loginUserInfo.value?.userID

    private val multiSelect = MutableStateFlow(false)
    private val selected = MutableStateFlow<List<MessageInfo>>(emptyList())
    val isMultiSelectMode: StateFlow<Boolean> = multiSelect
    val selectedMessages: StateFlow<List<MessageInfo>> = selected
    val audioPlayingState = mutableStateOf(AudioPlayingState())
    private var player: MediaPlayer? = null

    val _processingAuxiliaryTextMessageIds = MutableStateFlow<Set<String>>(emptySet())
    val processingAuxiliaryTextMessageIds: StateFlow<Set<String>> = _processingAuxiliaryTextMessageIds
    private val hiddenIds = MutableStateFlow<Set<String>>(emptySet())
    val hiddenAuxiliaryTextMessageIds: StateFlow<Set<String>> = hiddenIds
    val _shouldScrollToBottomAfterTranslation = MutableStateFlow(false)
    /** Text or a message picked for forwarding, until the forward sheet takes it. */
    val auxiliaryTextForward = MutableStateFlow<String?>(null)
    val singleMessageForward = MutableStateFlow<MessageInfo?>(null)
    val longPressedMessage = MutableStateFlow<MessageInfo?>(null)

    private fun at(index: Int) = messageList.value.getOrNull(index)

    // Messages of one sender less than five minutes apart share one avatar.
    private fun aggregated(a: MessageInfo?, b: MessageInfo?) = a != null && b != null &&
        a.sender.userID == b.sender.userID && a.messageType != MessageType.SYSTEM && b.messageType != MessageType.SYSTEM &&
        DateTimeUtils.getIntervalSeconds(a.timestamp, b.timestamp) < 300

    // The list is newest first: the message before (above) one is at the next index.
    fun checkPreviousMessageIsAggregation(index: Int) = aggregated(at(index + 1), at(index))
    fun checkNextMessageIsAggregation(index: Int) = aggregated(at(index), at(index - 1))

    /** A time line above the first message and above one more than five minutes after the one before. */
    fun getMessageTimeString(index: Int): String? {
        val message = at(index) ?: return null
        val previous = at(index + 1)
        if (previous != null && DateTimeUtils.getIntervalSeconds(previous.timestamp, message.timestamp) < 300) return null
        // The message counts seconds, the time line milliseconds.
        return DateTimeUtils.getTimeString(message.timestamp * 1000)
    }

    fun showLongPressActionDialog(message: MessageInfo) { longPressedMessage.value = message }

    fun toggleMessageSelection(message: MessageInfo) {
        multiSelect.value = true
        selected.value = if (message in selected.value) selected.value - message else selected.value + message
    }

    fun showImage(context: Context, message: MessageInfo) {
        val images = messageList.value.filter { it.messageType == MessageType.IMAGE }
        ImageViewer.view(images.map { ImageElement(it.messageBody?.originalImagePath.orEmpty()) }, images.indexOf(message))
    }

    fun playAudioMessage(message: MessageInfo) {
        val playing = audioPlayingState.value.isPlaying && audioPlayingState.value.playingMessageId == message.msgID
        destroyAudioPlayer()
        val path = message.messageBody?.filePath ?: return
        if (playing) return
        player = runCatching {
            MediaPlayer().apply {
                setDataSource(path)
                setOnCompletionListener { destroyAudioPlayer() }
                prepare()
                start()
            }
        }.getOrNull() ?: return
        audioPlayingState.value = AudioPlayingState(true, message.msgID)
    }

    fun destroyAudioPlayer() {
        player?.release()
        player = null
        audioPlayingState.value = AudioPlayingState()
    }

    // The stand-in store keeps every file, thumbnail and snapshot local: there is nothing to fetch.
    fun downloadFile(message: MessageInfo) = Unit
    fun downloadThumbImage(message: MessageInfo) = Unit
    fun downloadSound(message: MessageInfo) = Unit
    fun downloadVideoSnapShot(message: MessageInfo) = Unit
    fun downloadOrShowVideo(context: Context, message: MessageInfo) = showImage(context, message)

    fun hideAsrText(message: MessageInfo) = hide(message)
    fun hideTranslation(message: MessageInfo) = hide(message)
    private fun hide(message: MessageInfo) { hiddenIds.value = hiddenIds.value + message.msgID.orEmpty() }

    fun getTranslatedDisplayText(message: MessageInfo): String? = message.messageBody?.translatedText
    fun forwardAsrText(message: MessageInfo) { auxiliaryTextForward.value = message.messageBody?.asrText }
    fun forwardTranslatedText(message: MessageInfo) { auxiliaryTextForward.value = getTranslatedDisplayText(message) }
    fun clearAuxiliaryTextForward() { auxiliaryTextForward.value = null }
    fun clearSingleMessageForward() { singleMessageForward.value = null }
    fun copyAsrText(message: MessageInfo, context: Context) = copy(context, message.messageBody?.asrText)
    fun copyTranslatedText(message: MessageInfo, context: Context) = copy(context, getTranslatedDisplayText(message))
    private fun copy(context: Context, text: String?) =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text.orEmpty()))
    fun clearScrollToBottomAfterAsr() { _shouldScrollToBottomAfterTranslation.value = false }

    fun retrySendMessage(context: Context?, message: MessageInfo) =
        MessageInputStore.create(conversationID).sendMessage(message.copy(msgID = null), null)

    fun sendReadReceipts(messages: List<MessageInfo>) = messageListStore.sendMessageReadReceipts(messages)
    fun clearMessageReadCount() = messageListStore.sendMessageReadReceipts(messageList.value)
    fun loadMoreOlderMessage() = messageListStore.fetchMessageList(null, messageList.value.size + 30)
    /** The store always holds the newest messages, so there is nothing newer to load. */
    fun loadMoreNewerMessage() = Unit
    fun createOfflinePushInfoForConversation(conversationID: String, message: MessageInfo): V2TIMOfflinePushInfo = V2TIMOfflinePushInfo()
}

/** The messages of a forwarded chat record; they are carried in the record itself. */
class MergedMessageDetailViewModel(message: MessageInfo) : MessageListViewModel() {
    override val messageList: StateFlow<List<MessageInfo>> = MutableStateFlow(message.messageBody?.mergedMessage?.messageList.orEmpty())
}
