/*
 * Renders the friend-picker row at an index. It reads the contact from items and marks it selected
 * when its contactID is in selectedFriends. It then passes a remembered handler that reports that
 * ID with the new state.
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo

private class FriendPickerItemContent(
    private val items: List<ContactInfo>,
    private val selectedFriends: Set<String>,
    private val onSelectionChanged: (String, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val friend = items[index]
        val isSelected = selectedFriends.contains(friend.contactID)
        // Keyed on both callback and friend, so the handler is rebuilt only when either one
        // changes.
        val handleSelectionChanged = remember(onSelectionChanged, friend) {
            FriendSelectionChangeHandler(onSelectionChanged, friend)
        }
        FriendPickerContactItem(
            friend = friend,
            isSelected = isSelected,
            onSelectedChanged = handleSelectionChanged
        )
    }
}
