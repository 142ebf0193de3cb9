/*
 * Decides where a tap on a group member goes, serving as a (GroupMember) -> Unit lambda and
 * writing to two Compose states that the caller owns in order to open the action sheet.
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

import androidx.compose.runtime.MutableState
import io.trtc.tuikit.atomicxcore.api.contact.GroupMember
import io.trtc.tuikit.atomicxcore.api.contact.GroupMemberRole

// In selection mode clicks go straight through; otherwise members the current user may manage open the action sheet.
internal class GroupMemberClickHandler(
    private val isSelectionMode: Boolean,
    private val onMemberClick: (GroupMember) -> Unit,
    private val currentUserRole: GroupMemberRole,
    private val selectedGroupMemberForAction: MutableState<GroupMember?>,
    private val showActionSheet: MutableState<Boolean>
) : Function1<GroupMember, Unit> {
    override fun invoke(clickedMember: GroupMember) {
        if (isSelectionMode) {
            onMemberClick(clickedMember)
        } else if (
            hasActionPermission(
                currentUserRole.value,
                clickedMember.role.value
            )
        ) {
            // The member is stored before the sheet flag turns true, so the sheet already has its
            // target when it appears.
            selectedGroupMemberForAction.value = clickedMember
            showActionSheet.value = true
        } else {
            onMemberClick(clickedMember)
        }
    }
}
