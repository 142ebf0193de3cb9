/*
 * Shows the friend application list in a full-screen dialog while isVisible is true, and opens a
 * nested full-screen detail dialog for whichever application the list reports as clicked. The
 * clicked application is held in local state inside the outer dialog: setting it opens the detail
 * view, and clearing it closes that view. Accepting or refusing goes through a
 * FriendApplicationViewModel and then clears the selection, which returns the user to the list.
 */
package io.trtc.tuikit.atomicx.contactlist.ui.friendapplication

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.FullScreenDialog
import io.trtc.tuikit.atomicx.contactlist.viewmodels.FriendApplicationViewModel
import io.trtc.tuikit.atomicx.contactlist.viewmodels.FriendApplicationViewModelFactory
import io.trtc.tuikit.atomicxcore.api.contact.ContactListStore
import io.trtc.tuikit.atomicxcore.api.contact.FriendApplicationInfo

@Composable
fun FriendApplicationDialog(
    isVisible: Boolean,
    onDismiss: () -> Unit,
) {
    if (isVisible) {
        FullScreenDialog(
            onDismissRequest = onDismiss,
        ) {
            // Because this is remembered inside the dialog content, the selection is dropped
            // whenever the dialog leaves composition, for example when isVisible turns false.
            val application = remember { mutableStateOf<FriendApplicationInfo?>(null) }
            FriendApplication(onDismiss, {
                application.value = it
            }, factory = FriendApplicationViewModelFactory(store = ContactListStore.create()))
            if (application.value != null) {
                // Dismissing this dialog calls the outer onDismiss, which ends the whole flow
                // rather than going back to the list; onClose is the way back.
                FullScreenDialog(
                    onDismissRequest = onDismiss,
                ) {
                    // The view model is resolved from the nearest ViewModelStoreOwner, so the
                    // factory builds a new instance only when none is stored there yet.
                    val vm = viewModel<FriendApplicationViewModel>(factory = FriendApplicationViewModelFactory(store = ContactListStore.create()))
                    // Each action reads application.value before clearing it, because clearing it
                    // first would make the !! throw.
                    FriendApplicationDetail(
                        application = application.value!!, onClose = {
                            application.value = null
                        }, onPass = {
                            vm.acceptFriendApplication(application.value!!)
                            application.value = null
                        }, onRefuse = {
                            vm.refuseFriendApplication(application.value!!)
                            application.value = null
                        })
                }
            }
        }
    }
}
