/*
 * Reacts to (isAtBottom, index) pairs from a flow by asking the view model for more members,
 * guarded by the shared isLoadingMoreRequested flag, which this class sets but never clears.
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.trtc.tuikit.atomicx.chatsetting.viewmodels.GroupMemberListViewModel
import io.trtc.tuikit.atomicxcore.api.contact.GroupMember
import kotlinx.coroutines.flow.FlowCollector

// Requests the next page of members once the list reports it has reached the bottom.
internal class GroupMemberPickerLoadMoreCollector<T>(
    private val viewModel: GroupMemberListViewModel,
    private val isLoadingMoreRequested: MutableState<Boolean>,
    private val members: State<List<GroupMember>>
) : FlowCollector<Pair<Boolean, Int>> {
    override suspend fun emit(value: Pair<Boolean, Int>) {
        val (isAtBottom, _) = value
        if (isAtBottom
            && !isLoadingMoreRequested.value
            && !members.value.isEmpty()
        ) {
            // Set before the call, so a bottom emission arriving during loadMoreMembers is
            // ignored.
            isLoadingMoreRequested.value = true
            viewModel.loadMoreMembers()
        }
    }
}
