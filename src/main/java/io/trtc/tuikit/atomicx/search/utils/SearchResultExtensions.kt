/*
 * Derives non-null display strings for friend, group, message and sender results, falling back
 * from names to IDs or to an empty string.
 */
package io.trtc.tuikit.atomicx.search.utils

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.search.FriendSearchInfo
import io.trtc.tuikit.atomicxcore.api.search.GroupSearchInfo
import io.trtc.tuikit.atomicxcore.api.search.MessageSearchResultItem

/**
 * Uses the remark, then the nickname, each only if non-empty; otherwise uses userID.
 */
val FriendSearchInfo.displayName: String
  get() = friendRemark?.takeIf { it.isNotEmpty() } ?: userInfo.nickname?.takeIf { it.isNotEmpty() } ?: userID

val FriendSearchInfo.userAvatarURL: String
  get() = userInfo.avatarURL ?: ""

val GroupSearchInfo.displayName: String
  get() = if (groupName.isNotEmpty()) groupName else groupID

/**
 * An empty conversation name falls back to conversationID.
 */
val MessageSearchResultItem.displayName: String
  get() = conversationShowName.ifEmpty { conversationID }

/**
 * Picks the first non-empty value among name card, nickname, remark and user ID, or an empty
 * string if none qualifies.
 */
val MessageInfo.messageSender: String
  get() =
    listOfNotNull(sender.nameCard, sender.nickname, sender.friendRemark, sender.userID)
      .firstOrNull { it.isNotEmpty() } ?: ""

val MessageInfo.messageSenderAvatarUrl: String
  get() = rawMessage?.faceUrl ?: ""
