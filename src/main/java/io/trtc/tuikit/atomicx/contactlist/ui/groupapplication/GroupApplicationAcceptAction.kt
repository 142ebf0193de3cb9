package io.trtc.tuikit.atomicx.contactlist.ui.groupapplication

import io.trtc.tuikit.atomicx.contactlist.viewmodels.GroupApplicationViewModel
import io.trtc.tuikit.atomicxcore.api.contact.GroupApplicationInfo

/**
 * Accepts the bound application through the view model when invoked as a no-argument action.
 */
private class GroupApplicationAcceptAction(
    private val groupApplicationViewModel: GroupApplicationViewModel,
    private val application: GroupApplicationInfo
) : () -> Unit {
    override fun invoke() {
        groupApplicationViewModel.acceptGroupApplication(application)
    }
}
