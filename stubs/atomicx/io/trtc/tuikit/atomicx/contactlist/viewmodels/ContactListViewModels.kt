/*
 * Stands in for the TUIKit atomicx contact list view models (not in the vendored slice), over the
 * atomicx core ContactListStore: the friend list, the header rows with their badges, and the friend
 * and group application lists with accept and refuse.
 */
package io.trtc.tuikit.atomicx.contactlist.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicxcore.api.contact.ContactListStore
import io.trtc.tuikit.atomicxcore.api.contact.FriendApplicationInfo
import io.trtc.tuikit.atomicxcore.api.contact.GroupApplicationInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class DefaultContactItem(val titleResID: Int, val badgeCount: StateFlow<Int>, val onClick: () -> Unit)

class ContactListViewModel(val contactListStore: ContactListStore) : ViewModel() {
    val friendList = contactListStore.friendList
    private val noBadge = MutableStateFlow(0)

    fun getDefaultItems(
        onClickMyGroups: () -> Unit,
        onClickBlacklist: () -> Unit,
        onClickGroupInvitations: () -> Unit,
        onClickFriendInvitations: () -> Unit,
    ): List<DefaultContactItem> {
        fun count(flow: kotlinx.coroutines.flow.Flow<List<*>>) = flow.map { it.size }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
        return listOf(
            DefaultContactItem(R.string.contact_list_new_friends, count(contactListStore.friendApplicationList), onClickFriendInvitations),
            DefaultContactItem(R.string.contact_list_group_applications, count(contactListStore.groupApplicationList), onClickGroupInvitations),
            DefaultContactItem(R.string.contact_list_my_groups, noBadge, onClickMyGroups),
            DefaultContactItem(R.string.contact_list_blacklist, noBadge, onClickBlacklist),
        )
    }
}

class FriendApplicationViewModel(val store: ContactListStore) : ViewModel() {
    val applications = store.friendApplicationList
    fun acceptFriendApplication(info: FriendApplicationInfo) = store.acceptFriendApplication(info)
    fun refuseFriendApplication(info: FriendApplicationInfo) = store.refuseFriendApplication(info)
}

class GroupApplicationViewModel(val store: ContactListStore) : ViewModel() {
    val applications = store.groupApplicationList
    fun acceptGroupApplication(info: GroupApplicationInfo) = store.acceptGroupApplication(info)
    fun refuseGroupApplication(info: GroupApplicationInfo) = store.refuseGroupApplication(info)
    /** The store keeps no unread mark of its own; seen applications are refetched. */
    fun clearGroupApplicationUnreadCount() = store.fetch()
}

@Suppress("UNCHECKED_CAST")
open class StoreViewModelFactory(private val make: () -> ViewModel) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = make() as T
}

class ContactListViewModelFactory(store: ContactListStore) : StoreViewModelFactory({ ContactListViewModel(store) })
class FriendApplicationViewModelFactory(store: ContactListStore) : StoreViewModelFactory({ FriendApplicationViewModel(store) })
class GroupApplicationViewModelFactory(store: ContactListStore) : StoreViewModelFactory({ GroupApplicationViewModel(store) })
