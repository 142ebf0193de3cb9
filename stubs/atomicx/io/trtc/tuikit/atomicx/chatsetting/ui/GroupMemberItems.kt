/*
 * Stands in for the TUIKit atomicx group member rows (not in the vendored slice): a member with a
 * selection box in selection mode and a mute mark, a muted member with an unmute button, a friend
 * to pick, and who may act on whom.
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.contactlist.ui.ContactRow
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.GroupMember
import io.trtc.tuikit.atomicxcore.api.contact.GroupMemberRole

/** Only an owner or admin acts on members, and only on those below them. */
fun hasActionPermission(currentRole: Int, memberRole: Int): Boolean =
    currentRole >= GroupMemberRole.ADMIN.value && currentRole > memberRole

private val GroupMember.contact get() = ContactInfo(userID, nickname, avatarURL)

@Composable
fun GroupMemberItem(
    member: GroupMember,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    currentUserRole: GroupMemberRole,
    onSelectionChanged: (Boolean) -> Unit,
    onClick: (GroupMember) -> Unit,
) {
    ContactRow(member.contact, { if (isSelectionMode) onSelectionChanged(!isSelected) else onClick(member) }) {
        if (member.muteUntil > System.currentTimeMillis() / 1000) Text(stringResource(R.string.chat_setting_muted))
        if (isSelectionMode) Checkbox(isSelected, onSelectionChanged)
    }
}

@Composable
fun SilencedMemberItem(member: GroupMember, onUnmuteMember: () -> Unit) {
    ContactRow(member.contact) {
        TextButton(onClick = onUnmuteMember) { Text(stringResource(R.string.chat_setting_unmute)) }
    }
}

@Composable
fun FriendPickerContactItem(friend: ContactInfo, isSelected: Boolean, onSelectedChanged: (Boolean) -> Unit) {
    ContactRow(friend, { onSelectedChanged(!isSelected) }) {
        Checkbox(isSelected, onSelectedChanged)
    }
}
