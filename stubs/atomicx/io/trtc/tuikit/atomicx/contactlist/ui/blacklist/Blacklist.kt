/* Stands in for the TUIKit atomicx blacklist page (not in the vendored slice), over ContactListStore. */
package io.trtc.tuikit.atomicx.contactlist.ui.blacklist

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.contactlist.ui.ContactPage
import io.trtc.tuikit.atomicx.contactlist.ui.ContactRow
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.ContactListStore

@Composable
fun Blacklist(onDismiss: () -> Unit, modifier: Modifier = Modifier, onContactClick: (ContactInfo) -> Unit) {
    val store = remember { ContactListStore.create() }
    val blocked by store.blackList.collectAsState()
    ContactPage(stringResource(R.string.contact_list_blacklist), onDismiss, modifier) {
        items(blocked) { ContactRow(it, onClick = { onContactClick(it) }) }
    }
}
