package io.trtc.tuikit.atomicx.messagelist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.trtc.tuikit.atomicxcore.api.contact.GroupMember

// Renders the group member at the given index as a user row.
fun itemContent(
    items: List<Any?>,
    onUserClick: (GroupMember) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val member = items[index] as GroupMember
    UserRow(member, onUserClick)
}
