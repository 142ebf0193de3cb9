package io.trtc.tuikit.atomicx.chatsetting.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.trtc.tuikit.atomicx.chatsetting.viewmodels.GroupChatSettingViewModel
import io.trtc.tuikit.atomicxcore.api.contact.GroupMember

private class GroupMemberItemContent(
    private val items: List<GroupMember>,
    private val groupViewModel: GroupChatSettingViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        val the_groupViewModel = groupViewModel
        // Keyed on view model and member, so the unmute callback stays the same object across this
        // row's recompositions.
        val handleUnmuteMemberGroupViewModel = remember(the_groupViewModel, member) {
            GroupMemberMuteAction(the_groupViewModel, member)
        }
        SilencedMemberItem(
            member = member,
            onUnmuteMember = handleUnmuteMemberGroupViewModel
        )
    }
}
