/*
 * Stand-in for the Tencent atomicx core (io.trtc.tuikit.atomicxcore) contacts and group members, over
 * the IM SDK stand-in's store: the logged-in user's friends, blacklist, friend and group join
 * applications, and a group's members with their roles and mutes. Each store refetches on every
 * change the IM store announces, its own included.
 */
package io.trtc.tuikit.atomicxcore.api.contact

import com.tencent.imsdk.v2.ImStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class ContactInfo(val contactID: String, val title: String? = null, val avatarURL: String? = null)

data class FriendApplicationInfo(val fromUser: ContactInfo)

data class GroupApplicationInfo(val groupID: String, val groupName: String, val fromUser: ContactInfo)

enum class GroupMemberRole(val value: Int) { MEMBER(200), ADMIN(300), OWNER(400) }

data class GroupMember(val userID: String, val nickname: String?, val avatarURL: String?, val role: GroupMemberRole, val muteUntil: Long = 0)

private fun contact(userID: String) = ImStore.user(userID).let { ContactInfo(userID, it.nickname.ifEmpty { null }, it.faceUrl.ifEmpty { null }) }

class ContactListStore private constructor() {
    private val friends = MutableStateFlow<List<ContactInfo>>(emptyList())
    private val blacklisted = MutableStateFlow<List<ContactInfo>>(emptyList())
    private val friendApplications = MutableStateFlow<List<FriendApplicationInfo>>(emptyList())
    private val groupApplications = MutableStateFlow<List<GroupApplicationInfo>>(emptyList())
    private val groups = MutableStateFlow<List<ContactInfo>>(emptyList())
    val friendList: StateFlow<List<ContactInfo>> = friends
    /** The groups the logged-in user is in, as contacts named by group ID. */
    val groupList: StateFlow<List<ContactInfo>> = groups
    val blackList: StateFlow<List<ContactInfo>> = blacklisted
    val friendApplicationList: StateFlow<List<FriendApplicationInfo>> = friendApplications
    /** Join requests of the groups the logged-in user owns or administers. */
    val groupApplicationList: StateFlow<List<GroupApplicationInfo>> = groupApplications
    private val listener: () -> Unit = { fetch() }

    fun fetch() = synchronized(ImStore) {
        val self = ImStore.loginUserID.orEmpty()
        friends.value = ImStore.friends[self].orEmpty().map(::contact)
        blacklisted.value = ImStore.blacklist[self].orEmpty().map(::contact)
        friendApplications.value = ImStore.friendApplicants[self].orEmpty().map { FriendApplicationInfo(contact(it)) }
        groups.value = ImStore.groups.values.filter { self in it.members }.map { ContactInfo(it.groupID, it.name) }
        groupApplications.value = ImStore.groups.values.filter { (it.members[self] ?: 0) > 0 }
            .flatMap { g -> g.applicants.map { GroupApplicationInfo(g.groupID, g.name, contact(it)) } }
    }

    fun acceptFriendApplication(info: FriendApplicationInfo) = answerFriend(info, accept = true)

    fun refuseFriendApplication(info: FriendApplicationInfo) = answerFriend(info, accept = false)

    private fun answerFriend(info: FriendApplicationInfo, accept: Boolean) {
        synchronized(ImStore) {
            val self = ImStore.loginUserID ?: return
            val from = info.fromUser.contactID
            if (ImStore.friendApplicants[self]?.remove(from) == true && accept) {
                ImStore.friends.getOrPut(self) { LinkedHashSet() } += from
                ImStore.friends.getOrPut(from) { LinkedHashSet() } += self
            }
        }
        ImStore.relationsChanged()
    }

    fun acceptGroupApplication(info: GroupApplicationInfo) = answerGroup(info, accept = true)

    fun refuseGroupApplication(info: GroupApplicationInfo) = answerGroup(info, accept = false)

    private fun answerGroup(info: GroupApplicationInfo, accept: Boolean) {
        synchronized(ImStore) {
            val group = ImStore.groups[info.groupID] ?: return
            if (group.applicants.remove(info.fromUser.contactID) && accept) group.members[info.fromUser.contactID] = 0
        }
        ImStore.relationsChanged()
    }

    companion object {
        // One store per process, as the SDK keeps one relation cache for the logged-in user.
        private val shared by lazy { ContactListStore() }
        fun create(): ContactListStore = shared.also { it.fetch(); ImStore.relationListeners.addIfAbsent(it.listener) }
    }
}

class GroupMemberStore private constructor(val groupID: String) {
    private val members = MutableStateFlow<List<GroupMember>>(emptyList())
    val memberList: StateFlow<List<GroupMember>> = members
    private val listener: () -> Unit = { fetch() }

    init {
        ImStore.relationListeners += listener
    }

    fun fetch() = synchronized(ImStore) {
        val group = ImStore.groups[groupID]
        members.value = group?.members.orEmpty().map { (id, role) ->
            val user = ImStore.user(id)
            GroupMember(id, user.nickname, user.faceUrl, GroupMemberRole.entries[role], group!!.mutedUntil[id] ?: 0)
        }
    }

    /** Mutes for the given seconds from now; 0 lifts the mute. Only an owner or admin may, and only a lower role. */
    fun muteMember(userID: String, seconds: Long): Boolean {
        synchronized(ImStore) {
            val group = ImStore.groups[groupID] ?: return false
            if ((group.members[ImStore.loginUserID] ?: 0) <= (group.members[userID] ?: return false)) return false
            if (seconds == 0L) group.mutedUntil.remove(userID) else group.mutedUntil[userID] = System.currentTimeMillis() / 1000 + seconds
        }
        ImStore.relationsChanged()
        return true
    }

    fun destroy() {
        ImStore.relationListeners -= listener
    }

    companion object {
        fun create(groupID: String): GroupMemberStore = GroupMemberStore(groupID).also { it.fetch() }
    }
}
