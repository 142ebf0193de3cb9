/*
 * Maps a list index to its lazy-list key by applying key to items[index].
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.contact.GroupMember

private class GroupMemberKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<GroupMember>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
