/*
 * A no-argument action for one member: it calls the view model's muteGroupMember with that
 * member's userID and 0L as the second argument.
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

import io.trtc.tuikit.atomicx.chatsetting.viewmodels.GroupChatSettingViewModel
import io.trtc.tuikit.atomicxcore.api.contact.GroupMember

internal class GroupMemberMuteAction(
    private val groupViewModel: GroupChatSettingViewModel,
    private val member: GroupMember
) : () -> Unit {
    override fun invoke() {
        groupViewModel.muteGroupMember(member.userID, 0L)
    }
}
