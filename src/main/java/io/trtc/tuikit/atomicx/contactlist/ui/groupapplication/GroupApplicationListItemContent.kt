package io.trtc.tuikit.atomicx.contactlist.ui.groupapplication

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.trtc.tuikit.atomicx.contactlist.viewmodels.GroupApplicationViewModel
import io.trtc.tuikit.atomicxcore.api.contact.GroupApplicationInfo

/**
 * Renders the row at a lazy-list index from the captured items, so the index must be within that
 * list.
 */
class GroupApplicationListItemContent(
    private val items: List<GroupApplicationInfo>,
    private val onApplicationClick: (GroupApplicationInfo) -> Unit,
    private val model: GroupApplicationViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val application = items[index]
        // Row accept and reject act directly through the model; only a row click reaches
        // onApplicationClick.
        GroupApplicationItem(
            application = application,
            onItemClick = { onApplicationClick(application) },
            onAcceptClick = {
                model.acceptGroupApplication(application)
            },
            onRejectClick = {
                model.refuseGroupApplication(application)
            }
        )
    }
}
