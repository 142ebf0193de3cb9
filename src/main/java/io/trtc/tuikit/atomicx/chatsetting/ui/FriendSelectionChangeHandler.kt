/*
 * Binds one contact to a shared selection callback, so a Boolean toggle reports that contact's
 * contactID with the new state.
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo

internal class FriendSelectionChangeHandler(
    private val onSelectionChanged: (String, Boolean) -> Unit,
    private val friend: ContactInfo
) : (Boolean) -> Unit {
    override fun invoke(isSelected: Boolean) {
        onSelectionChanged(friend.contactID, isSelected)
    }
}
