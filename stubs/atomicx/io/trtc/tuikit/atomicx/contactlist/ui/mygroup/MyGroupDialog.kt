/* Stands in for the TUIKit atomicx "my groups" dialog (not in the vendored slice), over ContactListStore. */
package io.trtc.tuikit.atomicx.contactlist.ui.mygroup

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.FullScreenDialog
import io.trtc.tuikit.atomicx.contactlist.ui.ContactPage
import io.trtc.tuikit.atomicx.contactlist.ui.ContactRow
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.ContactListStore

@Composable
fun MyGroupDialog(isVisible: Boolean, onDismiss: () -> Unit, onGroupClick: (ContactInfo) -> Unit) {
    if (!isVisible) return
    FullScreenDialog(onDismissRequest = onDismiss) {
        val store = remember { ContactListStore.create() }
        val groups by store.groupList.collectAsState()
        ContactPage(stringResource(R.string.contact_list_my_groups), onDismiss) {
            items(groups) { ContactRow(it, onClick = { onGroupClick(it) }) }
        }
    }
}
