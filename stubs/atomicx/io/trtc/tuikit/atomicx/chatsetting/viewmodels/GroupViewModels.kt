/*
 * Stands in for the TUIKit atomicx group chat setting view models (not in the vendored slice), over
 * the atomicx core GroupMemberStore: a group's members, and muting one of them.
 */
package io.trtc.tuikit.atomicx.chatsetting.viewmodels

import androidx.lifecycle.ViewModel
import io.trtc.tuikit.atomicxcore.api.contact.GroupMemberStore

class GroupChatSettingViewModel(groupID: String) : ViewModel() {
    private val store = GroupMemberStore.create(groupID)
    val members = store.memberList

    /** Mutes for [seconds]; 0 lifts the mute. */
    fun muteGroupMember(userID: String, seconds: Long) = store.muteMember(userID, seconds)

    override fun onCleared() = store.destroy()
}

class GroupMemberListViewModel(groupID: String) : ViewModel() {
    private val store = GroupMemberStore.create(groupID)
    val members = store.memberList

    /** The store holds the whole member list, so loading more refetches it. */
    fun loadMoreMembers() = store.fetch()

    override fun onCleared() = store.destroy()
}
