/* Stands in for the TUIKit atomicx group application pages (not in the vendored slice), over ContactListStore. */
package io.trtc.tuikit.atomicx.contactlist.ui.groupapplication

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.contactlist.ui.AcceptRefuseButtons
import io.trtc.tuikit.atomicx.contactlist.ui.ContactPage
import io.trtc.tuikit.atomicx.contactlist.ui.ContactRow
import io.trtc.tuikit.atomicx.contactlist.viewmodels.GroupApplicationViewModel
import io.trtc.tuikit.atomicx.contactlist.viewmodels.GroupApplicationViewModelFactory
import io.trtc.tuikit.atomicxcore.api.contact.GroupApplicationInfo

@Composable
fun GroupApplication(factory: GroupApplicationViewModelFactory, onBackClick: () -> Unit, onApplicationClick: (GroupApplicationInfo) -> Unit) {
    val model = viewModel<GroupApplicationViewModel>(factory = factory)
    val applications by model.applications.collectAsState()
    DisposableEffect(model) { GroupApplicationClearUnreadEffect(model) }
    ContactPage(stringResource(R.string.contact_list_group_applications), onBackClick) {
        items(
            applications.size,
            key = GroupApplicationListItemKey({ it.groupID + "/" + it.fromUser.contactID }, applications),
            contentType = GroupApplicationListItemContentType(GroupApplicationListDefaultContentType, applications),
            itemContent = { GroupApplicationListItemContent(applications, onApplicationClick, model)(this, it) },
        )
    }
}

@Composable
fun GroupApplicationItem(application: GroupApplicationInfo, onItemClick: () -> Unit, onAcceptClick: () -> Unit, onRejectClick: () -> Unit) {
    ContactRow(application.fromUser, onItemClick) { AcceptRefuseButtons(onAcceptClick, onRejectClick) }
}

@Composable
fun GroupApplicationDetail(application: GroupApplicationInfo, onBackClick: () -> Unit, onAccept: () -> Unit, onRefuse: () -> Unit) {
    ContactPage(application.groupName, onBackClick) {
        item { GroupApplicationItem(application, {}, onAccept, onRefuse) }
    }
}
