package io.trtc.tuikit.atomicx.contactlist.ui.groupapplication

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.FullScreenDialog
import io.trtc.tuikit.atomicx.contactlist.viewmodels.GroupApplicationViewModel
import io.trtc.tuikit.atomicx.contactlist.viewmodels.GroupApplicationViewModelFactory
import io.trtc.tuikit.atomicxcore.api.contact.ContactListStore
import io.trtc.tuikit.atomicxcore.api.contact.GroupApplicationInfo

@Composable
fun GroupApplicationDialog(
    isVisible: Boolean,
    contactListStore: ContactListStore,
    onDismiss: () -> Unit
) {
    // Nothing is composed while hidden, so the remembered selection is dropped and reopening
    // starts at the list.
    if (isVisible) {
        FullScreenDialog(onDismissRequest = onDismiss) {
            // Null shows the list alone; a non-null value also shows its detail on top.
            var selectedApplication by remember { mutableStateOf<GroupApplicationInfo?>(null) }
            GroupApplication(
                factory = GroupApplicationViewModelFactory(contactListStore),
                onBackClick = { onDismiss() },
                onApplicationClick = { application ->
                    selectedApplication = application
                }
            )

            if (selectedApplication != null) {
                // Dismissing the detail dialog closes the whole flow through onDismiss, unlike its
                // back button, which only returns to the list.
                FullScreenDialog(onDismissRequest = onDismiss) {
                    val model = viewModel<GroupApplicationViewModel>(
                        factory = GroupApplicationViewModelFactory(contactListStore)
                    )

                    // Accept and refuse act first, then clear the selection so the detail closes.
                    GroupApplicationDetail(
                        application = selectedApplication!!,
                        onBackClick = { selectedApplication = null },
                        onAccept = {
                            model.acceptGroupApplication(selectedApplication!!)
                            selectedApplication = null
                        },
                        onRefuse = {
                            model.refuseGroupApplication(selectedApplication!!)
                            selectedApplication = null
                        }
                    )
                }
            }
        }
    }
}
