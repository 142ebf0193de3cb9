package io.trtc.tuikit.atomicx.contactlist.ui.groupapplication

import io.trtc.tuikit.atomicxcore.api.contact.GroupApplicationInfo

/**
 * Binds one application to the click callback as a no-argument action.
 */
private class GroupApplicationClickAction(
    private val onApplicationClick: (GroupApplicationInfo) -> Unit,
    private val application: GroupApplicationInfo
) : () -> Unit {
    override fun invoke() {
        onApplicationClick(application)
    }
}
