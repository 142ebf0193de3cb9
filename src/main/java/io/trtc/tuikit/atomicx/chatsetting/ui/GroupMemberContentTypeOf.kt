/*
 * Turns an item-based content-type function into an index-based one by looking up items[index].
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.contact.GroupMember

private class GroupMemberContentTypeOf(
    private val contentType: (Any?) -> String?,
    private val items: List<GroupMember>
) : (Int) -> String? {
    override fun invoke(index: Int): String? = contentType(items[index])
}
