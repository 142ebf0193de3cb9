/*
 * Renders one row of a conversation selection list. It takes the conversation at the given index,
 * checks it against the shared selected set, and passes ConversationSelectorItem a toggle callback
 * that changes the selection through the view model.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import io.trtc.tuikit.atomicx.conversationlist.viewmodels.ConversationListViewModel
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo

private class ConversationItemContent(
    private val items: List<ConversationInfo>,
    private val selectedConversations: State<LinkedHashSet<ConversationInfo>>,
    private val viewModel: ConversationListViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading the State value here makes the row recompose when the selected set changes.
        val isSelected = selectedConversations.value.contains(item)
        // Toggle handler is kept across recompositions while its inputs stay the same
        val onToggle = remember(selectedConversations, item, viewModel) {
            ToggleConversationSelection(item, viewModel, selectedConversations)
        }
        ConversationSelectorItem(item, isSelected, onToggle)
    }

}
