/*
 * Turns MessageList long-press events in group chats into an atomic mention of the pressed user,
 * inserted into the edit text. For each matching event it first copies the edit text into
 * inputTextState. It then builds a MentionInfo and inserts its mention text while
 * isProgrammaticInsertState is held true.
 */
package io.trtc.tuikit.atomicx.messageinput.ui

import androidx.compose.runtime.MutableState

import io.trtc.tuikit.atomicx.messageinput.model.MentionInfo
import io.trtc.tuikit.atomicx.messagelist.utils.getSenderDisplayName
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

import kotlinx.coroutines.flow.FlowCollector

class MentionOnLongPressCollector(
    private val isGroupChat: Boolean,
    private val editTextState: AndroidEditTextState,
    private var inputTextState: MutableState<String>,
    private var isProgrammaticInsertState: MutableState<Boolean>
) : FlowCollector<Map<*, *>> {

    override suspend fun emit(value: Map<*, *>) {
        val source = value["source"] as? String
        val event = value["event"] as? String
        if (source == "MessageList" && event == "onUserLongPress" && isGroupChat) {
            // This copy happens even when no mention follows, such as when the userID is missing
            // or the message is one's own.
            inputTextState.value = editTextState.getText()
            val userID = value["userID"] as? String ?: return
            val message = value["message"] as? MessageInfo
            // Long-pressing one's own message inserts no mention
            if (message?.isSelf != true) {
                // Without a message, the raw userID serves as the display name.
                val displayName = message?.let { getSenderDisplayName(it) } ?: userID
                val mentionInfo = MentionInfo(userID, displayName)
                isProgrammaticInsertState.value = true
                editTextState.insertAtomicText(mentionInfo.mentionText, mentionInfo)
                isProgrammaticInsertState.value = false
            }
        }
    }
}
