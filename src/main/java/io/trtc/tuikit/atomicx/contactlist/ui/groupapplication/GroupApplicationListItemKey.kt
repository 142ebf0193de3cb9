package io.trtc.tuikit.atomicx.contactlist.ui.groupapplication

import io.trtc.tuikit.atomicxcore.api.contact.GroupApplicationInfo

/**
 * Maps a lazy-list index to its item's key; the index must be in range.
 */
class GroupApplicationListItemKey(
    private val key: (GroupApplicationInfo) -> Any,
    private val items: List<GroupApplicationInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
