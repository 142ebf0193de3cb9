/* Stands in for the TUIKit atomicx message helpers (not in the vendored slice): list abstracts and dates. */
package io.trtc.tuikit.atomicx.messagelist.utils

import io.trtc.tuikit.atomicx.basecomponent.utils.getAppContext

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun isGroupConversation(conversationID: String): Boolean = conversationID.startsWith("group_")

/** The group name card first, then the friend remark, the nickname and the user ID. */
fun MessageInfo.getSenderDisplayName(): String = sender.run {
    listOf(nameCard, friendRemark, nickname, userID).firstOrNull { !it.isNullOrEmpty() }.orEmpty()
}

@JvmName("senderDisplayNameOf")
fun getSenderDisplayName(message: MessageInfo): String = message.getSenderDisplayName()

/** A custom message's JSON payload as a map (numbers as Double), or null when it is not a JSON object. */
fun jsonData2Dictionary(data: String?): Map<String, Any?>? = runCatching {
    val json = org.json.JSONObject(data ?: return null)
    json.keys().asSequence().associateWith { key -> json.get(key).let { if (it is Number) it.toDouble() else it } }
}.getOrNull()

object FileUtils {
    /** Hands the file to an app that views its type; nothing opens when the provider may not share it. */
    fun openFile(context: android.content.Context, filePath: String, fileName: String?) {
        val type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension((fileName ?: filePath).substringAfterLast('.', "")) ?: "*/*"
        runCatching {
            val uri = androidx.core.content.FileProvider.getUriForFile(context, context.packageName + ".atomicx.fileprovider", java.io.File(filePath))
            context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(uri, type)
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun formatFileSize(size: Long?): String = android.text.format.Formatter.formatShortFileSize(getAppContext(), size ?: 0)
}

object MessageUtils {
    fun getSystemInfoDisplayString(systemMessage: String?): String = systemMessage.orEmpty()

    fun getMessageAbstract(message: MessageInfo?): String = when (message?.messageType) {
        null -> ""
        MessageType.TEXT -> message.messageBody?.text.orEmpty()
        MessageType.IMAGE -> "[图片]"
        MessageType.VIDEO -> "[视频]"
        MessageType.SOUND -> "[语音]"
        MessageType.FILE -> "[文件]"
        MessageType.SYSTEM, MessageType.MERGED -> "[消息]"
    }

    /** Today's times as hours and minutes, older ones as a date; 0 (no message) as nothing. */
    fun convertDateToYMDStr(millis: Long): String {
        if (millis <= 0) return ""
        val then = Calendar.getInstance().apply { timeInMillis = millis }
        val now = Calendar.getInstance()
        val sameDay = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
        return SimpleDateFormat(if (sameDay) "HH:mm" else "yyyy/MM/dd", Locale.CHINA).format(Date(millis))
    }
}
