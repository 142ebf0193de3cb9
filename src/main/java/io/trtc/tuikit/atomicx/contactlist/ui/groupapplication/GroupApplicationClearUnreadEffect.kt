package io.trtc.tuikit.atomicx.contactlist.ui.groupapplication

import androidx.compose.runtime.DisposableEffectResult

import io.trtc.tuikit.atomicx.contactlist.viewmodels.GroupApplicationViewModel

/**
 * Clears the unread count when the effect leaves composition, not when it starts.
 */
class GroupApplicationClearUnreadEffect(
    private val groupApplicationViewModel: GroupApplicationViewModel
) : DisposableEffectResult {
    override fun dispose() {
        groupApplicationViewModel.clearGroupApplicationUnreadCount()
    }
}
