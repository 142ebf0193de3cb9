/* Stands in for the TUIKit atomicx conversation list view model (not in the vendored slice): the conversations picked in selection mode. */
package io.trtc.tuikit.atomicx.conversationlist.viewmodels

import androidx.lifecycle.ViewModel
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ConversationListViewModel : ViewModel() {
    private val selected = MutableStateFlow(LinkedHashSet<ConversationInfo>())
    val selectedConversations: StateFlow<LinkedHashSet<ConversationInfo>> = selected

    fun addSelection(conversation: ConversationInfo) {
        selected.value = LinkedHashSet(selected.value + conversation)
    }

    fun removeSelection(conversation: ConversationInfo) {
        selected.value = LinkedHashSet(selected.value - conversation)
    }
}
