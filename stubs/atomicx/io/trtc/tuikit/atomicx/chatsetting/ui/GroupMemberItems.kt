/*
 * Stands in for the TUIKit atomicx group member rows (not in the vendored slice): a member with a
 * selection box in selection mode and a mute mark, a muted member with an unmute button, a friend
 * to pick, and who may act on whom.
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Avatar
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.contactlist.utils.displayName
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.GroupMember
import io.trtc.tuikit.atomicxcore.api.contact.GroupMemberRole

/** Only an owner or admin acts on members, and only on those below them. */
fun hasActionPermission(currentRole: Int, memberRole: Int): Boolean =
    currentRole >= GroupMemberRole.ADMIN.value && currentRole > memberRole

@Composable
private fun MemberRow(avatar: String?, name: String, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(avatarUrl = avatar, name = name)
        Text(name, Modifier.weight(1f).padding(start = 12.dp), color = LocalTheme.current.colors.textColorPrimary)
        trailing()
    }
}

private val GroupMember.name get() = nickname?.ifEmpty { null } ?: userID

@Composable
fun GroupMemberItem(
    member: GroupMember,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    currentUserRole: GroupMemberRole,
    onSelectionChanged: (Boolean) -> Unit,
    onClick: (GroupMember) -> Unit,
) {
    MemberRow(member.avatarURL, member.name, { if (isSelectionMode) onSelectionChanged(!isSelected) else onClick(member) }) {
        if (member.muteUntil > System.currentTimeMillis() / 1000) Text(stringResource(R.string.chat_setting_muted))
        if (isSelectionMode) Checkbox(isSelected, onSelectionChanged)
    }
}

@Composable
fun SilencedMemberItem(member: GroupMember, onUnmuteMember: () -> Unit) {
    MemberRow(member.avatarURL, member.name, {}) {
        TextButton(onClick = onUnmuteMember) { Text(stringResource(R.string.chat_setting_unmute)) }
    }
}

@Composable
fun FriendPickerContactItem(friend: ContactInfo, isSelected: Boolean, onSelectedChanged: (Boolean) -> Unit) {
    MemberRow(friend.avatarURL, friend.displayName, { onSelectedChanged(!isSelected) }) {
        Checkbox(isSelected, onSelectedChanged)
    }
}
