/*
 * Turns typed text, recorded audio and picked media into MessageInfo objects and hands them to the
 * MessageInputStore of one conversation, while a state flow holds that conversation's info and
 * draft. Every path ends in the private send, which adds the read-receipt flag and the at-user
 * list. On success it calls the optional onMessageSent callback, and on failure it shows a toast.
 * Picking media registers a single-use launcher on an activity's result registry. The picked item
 * is then copied into the cache directory and sent by its path.
 */
package io.trtc.tuikit.atomicx.messageinput.viewmodels

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.lifecycle.ViewModel
import io.trtc.tuikit.atomicx.basecomponent.config.AppBuilderConfig
import io.trtc.tuikit.atomicx.basecomponent.utils.ContextProvider
import io.trtc.tuikit.atomicx.messageinput.config.MessageInputConfigProtocol
import io.trtc.tuikit.atomicx.messageinput.data.MessageInputMenuAction
import io.trtc.tuikit.atomicx.messageinput.model.MentionInfo
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageBody
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// 图片大小 单位：字节
const val IMAGE_MAX_SIZE: Int = 28 * 1024 * 1024

// 动图大小 单位：字节  10M
const val GIF_IMAGE_MAX_SIZE: Int = 10 * 1024 * 1024

// 语音消息最长时长 单位：毫秒  60秒
const val AUDIO_MAX_RECORD_TIME: Int = 60_000

// 语音消息最短时长 单位：毫秒  2秒以内
const val AUDIO_MIN_RECORD_TIME: Int = 2_000

// 视频限制 单位: 字节  && 视频限制100M
const val VIDEO_MAX_SIZE: Int = 100 * 1024 * 1024

// 文件限制 单位: 字节  && 文件限制100M
const val FILE_MAX_SIZE: Int = 100 * 1024 * 1024

/**
 * Sends what the input produces into one conversation through the core's MessageInputStore, and
 * keeps the conversation's draft while the input is away. Pictures and videos come from the system
 * picker, started on the activity in front; this build's IM takes the pictures only.
 */
class MessageInputViewModel(
    private val messageInputStore: MessageInputStore,
    private val config: MessageInputConfigProtocol,
) : ViewModel() {
    /**
     * The flow starts with only the store's conversation ID filled in, and within this class only
     * saveDraft changes it afterwards.
     */
    private val mutableConversationInfo = MutableStateFlow<ConversationInfo?>(ConversationInfo(conversationID = messageInputStore.conversationID))
    val conversationInfo: StateFlow<ConversationInfo?> = mutableConversationInfo
    /**
     * The callback is read when a send completes, not when it starts, so setting or clearing it
     * later also affects sends already in flight.
     */
    private var onMessageSent: (() -> Unit)? = null

    fun getConversationID(): String = messageInputStore.conversationID

    fun setOnMessageSent(onMessageSent: (() -> Unit)?) {
        this.onMessageSent = onMessageSent
    }

    fun saveDraft(text: String) {
        // The copy is applied atomically by update; if the value were null it would stay null and
        // the text would be dropped.
        mutableConversationInfo.update { it?.copy(draft = text) }
    }

    fun sendTextMessage(activity: Activity?, text: String, mentions: List<MentionInfo>) {
        // Only each mention's userID is passed on, in list order, as the message's at-user list.
        send(MessageType.TEXT, MessageBody(text = text), mentions.map { it.userID })
    }

    fun sendAudioMessage(path: String, durationSeconds: Int) {
        send(MessageType.SOUND, MessageBody(filePath = path, soundDuration = durationSeconds))
    }

    fun recordVideoAndSend(context: Context) {
        // A Context that is not a ComponentActivity makes the cast yield null, and pickMedia then
        // returns without opening the picker.
        pickMedia(context as? ComponentActivity, ActivityResultContracts.PickVisualMedia.VideoOnly, MessageType.VIDEO)
    }

    fun getActions(): List<MessageInputMenuAction> = listOf(
        MessageInputMenuAction("相册", Icons.Filled.Image) {
            // The album action opens the picker on whichever activity ContextProvider reports as
            // resumed; with none, nothing happens.
            pickMedia(ContextProvider.resumedActivity as? ComponentActivity, ActivityResultContracts.PickVisualMedia.ImageOnly, MessageType.IMAGE)
        },
    )

    // The picked item is copied into the cache first: the IM uploads from a file path.
    private fun pickMedia(activity: ComponentActivity?, type: ActivityResultContracts.PickVisualMedia.VisualMediaType, messageType: MessageType) {
        activity ?: return
        // The variable is declared before registering so the result callback can unregister its
        // own launcher after the first result.
        var launcher: ActivityResultLauncher<PickVisualMediaRequest>? = null
        // This register overload takes no lifecycle owner, so it can be called at any time but
        // stays registered until unregister runs in the callback.
        launcher = activity.activityResultRegistry.register("atomicx-input-${getConversationID()}", ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
            launcher?.unregister()
            // A cancelled pick gives a null uri and a failed copy gives null; both end the
            // callback without sending anything.
            val file = uri?.let { copyToCache(activity, it) } ?: return@register
            send(messageType, if (messageType == MessageType.IMAGE) MessageBody(originalImagePath = file.absolutePath) else MessageBody(filePath = file.absolutePath))
        }
        launcher.launch(PickVisualMediaRequest.Builder().setMediaType(type).build())
    }

    private fun copyToCache(context: Context, uri: Uri): File? = runCatching {
        // For example, a last segment "photos/cat.jpg" becomes "cat.jpg", while a segment with no
        // dot falls back to "media".
        val name = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { '.' in it } ?: "media"
        // The millisecond timestamp prefix keeps repeated picks of the same name from overwriting
        // each other in the cache.
        val target = File(context.cacheDir, "atomicx-${System.currentTimeMillis()}-$name")
        // A null stream throws through the !! operator, and runCatching turns that or any IO error
        // into a null result. Both streams are closed by use.
        context.contentResolver.openInputStream(uri)!!.use { input -> target.outputStream().use(input::copyTo) }
        target
    }.getOrNull()

    private fun send(type: MessageType, body: MessageBody, atUserList: List<String> = emptyList()) {
        val message = MessageInfo(messageType = type, messageBody = body, needReadReceipt = AppBuilderConfig.enableReadReceipt, atUserList = atUserList)
        messageInputStore.sendMessage(message, object : CompletionHandler {
            override fun onSuccess() {
                onMessageSent?.invoke()
            }

            override fun onFailure(code: Int, desc: String) {
                // The application context is used, so the toast shows even with no activity;
                // onMessageSent is not called on failure.
                Toast.makeText(ContextProvider.getAppContext(), "消息发送失败：$desc", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
