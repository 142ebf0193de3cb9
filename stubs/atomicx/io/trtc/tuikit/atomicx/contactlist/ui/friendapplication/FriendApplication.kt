/* Stands in for the TUIKit atomicx friend application pages (not in the vendored slice), over ContactListStore. */
package io.trtc.tuikit.atomicx.contactlist.ui.friendapplication

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.contactlist.ui.AcceptRefuseButtons
import io.trtc.tuikit.atomicx.contactlist.ui.ContactPage
import io.trtc.tuikit.atomicx.contactlist.ui.ContactRow
import io.trtc.tuikit.atomicx.contactlist.viewmodels.FriendApplicationViewModel
import io.trtc.tuikit.atomicx.contactlist.viewmodels.FriendApplicationViewModelFactory
import io.trtc.tuikit.atomicxcore.api.contact.FriendApplicationInfo

@Composable
fun FriendApplication(onDismiss: () -> Unit, onItemClick: (FriendApplicationInfo) -> Unit, factory: FriendApplicationViewModelFactory) {
    val model = viewModel<FriendApplicationViewModel>(factory = factory)
    val applications by model.applications.collectAsState()
    ContactPage(stringResource(R.string.contact_list_new_friends), onDismiss) {
        items(applications) { ContactRow(it.fromUser, onClick = { onItemClick(it) }) }
    }
}

@Composable
fun FriendApplicationDetail(application: FriendApplicationInfo, onClose: () -> Unit, onPass: () -> Unit, onRefuse: () -> Unit) {
    ContactPage(stringResource(R.string.contact_list_new_friends), onClose) {
        item { ContactRow(application.fromUser) { AcceptRefuseButtons(onPass, onRefuse) } }
    }
}
