/*
 * Renders the selected-contact row at a given index, binding the removal callback to that row's
 * ContactInfo so the row reports exactly which contact to remove.
 */
package io.trtc.tuikit.atomicx.contactlist.ui.addnewchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo

/**
 * 按下标取出已选联系人并渲染对应的列表项
 */
internal class SelectedContactsItemContent(
    private val items: List<Any?>,
    private val onContactRemove: (ContactInfo) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contactInfo = items[index] as ContactInfo
        SelectedContactItem(
            contactInfo = contactInfo,
            onContactRemove = { onContactRemove(contactInfo) }
        )
    }
}
