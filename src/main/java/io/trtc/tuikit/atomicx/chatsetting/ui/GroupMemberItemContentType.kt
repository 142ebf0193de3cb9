/*
 * Turns an index into a content type using the member at that index; out-of-range indexes throw.
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.contact.GroupMember

class GroupMemberItemContentType(
    private val contentType: (GroupMember) -> Any?,
    private val items: List<GroupMember>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
