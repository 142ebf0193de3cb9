/*
 * Turns a per-contact key callback into an index lookup; the key computed for the ContactInfo at
 * that index is returned unchanged.
 */
package io.trtc.tuikit.atomicx.contactlist.ui.addnewchat

import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo

/**
 * 按下标取出列表项，再交给 key 回调计算 key
 */
internal class SelectedContactsKeyProvider(
    private val key: (ContactInfo) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        @Suppress("UNCHECKED_CAST")
        return key(items[index] as ContactInfo)
    }
}
