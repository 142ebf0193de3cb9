/*
 * Stand-in for the Tencent atomicx core (io.trtc.tuikit.atomicxcore) IM search, over the IM SDK
 * stand-in's store: the logged-in user's friends and groups whose names hold the keyword, and the
 * messages whose text does, by conversation.
 */
package io.trtc.tuikit.atomicxcore.api.search

import com.tencent.imsdk.v2.ImStore
import io.trtc.tuikit.atomicxcore.api.login.UserProfile
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.toMessageInfo

enum class SearchType { FRIEND, GROUP, MESSAGE }

class FriendSearchInfo(val userID: String, val friendRemark: String?, val userInfo: UserProfile)

class GroupSearchInfo(val groupID: String, val groupName: String)

class MessageSearchResultItem(val conversationID: String, val conversationShowName: String, val messageList: List<MessageInfo>)

class SearchResults(val friends: List<FriendSearchInfo>, val groups: List<GroupSearchInfo>, val messages: List<MessageSearchResultItem>)

object SearchStore {
    fun search(keyword: String): SearchResults = synchronized(ImStore) {
        val self = ImStore.loginUserID.orEmpty()
        val friends = ImStore.friends[self].orEmpty().map(ImStore::user).filter { keyword in it.nickname || keyword in it.userID }
            .map { FriendSearchInfo(it.userID, null, UserProfile().apply { userID = it.userID; nickname = it.nickname; avatarURL = it.faceUrl }) }
        val groups = ImStore.groups.values.filter { self in it.members && keyword in it.name }.map { GroupSearchInfo(it.groupID, it.name) }
        val messages = ImStore.searchMessages(keyword).groupBy({ it.first }, { it.second.toMessageInfo() })
            .map { (peer, list) -> MessageSearchResultItem("c2c_$peer", ImStore.user(peer).nickname, list) }
        SearchResults(friends, groups, messages)
    }
}
