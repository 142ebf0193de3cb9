/* Stands in for the TUIKit atomicx message helpers (not in the vendored slice): list abstracts and dates. */
package io.trtc.tuikit.atomicx.messagelist.utils

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun isGroupConversation(conversationID: String): Boolean = conversationID.startsWith("group_")

object MessageUtils {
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
