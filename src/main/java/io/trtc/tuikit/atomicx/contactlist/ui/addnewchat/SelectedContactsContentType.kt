/*
 * Turns a per-contact contentType callback into an index lookup; items must hold a ContactInfo at
 * each index, or the cast throws.
 */
package io.trtc.tuikit.atomicx.contactlist.ui.addnewchat

import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo

/**
 * 按下标取出列表项，再交给 contentType 回调计算内容类型
 */
internal class SelectedContactsContentType(
    private val contentType: (ContactInfo) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNCHECKED_CAST")
        return contentType(items[index] as ContactInfo)
    }
}
