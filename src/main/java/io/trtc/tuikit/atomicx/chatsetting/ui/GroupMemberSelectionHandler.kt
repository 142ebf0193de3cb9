/*
 * Binds one member to a selection callback and forwards its userID with the new checked state
 * whenever invoked.
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.contact.GroupMember

internal class GroupMemberSelectionHandler(
    private val onSelectionChanged: (String, Boolean) -> Unit,
    private val member: GroupMember
) : Function1<Boolean, Unit> {
    override fun invoke(isSelected: Boolean) {
        onSelectionChanged(member.userID, isSelected)
    }
}
