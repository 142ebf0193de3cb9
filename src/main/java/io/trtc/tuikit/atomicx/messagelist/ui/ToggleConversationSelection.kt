/*
 * Callback that flips one conversation's membership in the selection and leaves the actual change
 * to the view model.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.runtime.State
import io.trtc.tuikit.atomicx.conversationlist.viewmodels.ConversationListViewModel
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo

internal class ToggleConversationSelection(
    private val conversation: ConversationInfo,
    private val viewModel: ConversationListViewModel,
    private val selectedConversations: State<LinkedHashSet<ConversationInfo>>,
) : () -> Unit {
    override fun invoke() {
        // The choice is based on the set the State currently exposes; this class never writes that
        // State.
        if (selectedConversations.value.contains(conversation)) {
            viewModel.removeSelection(conversation)
        } else {
            viewModel.addSelection(conversation)
        }
    }
}
