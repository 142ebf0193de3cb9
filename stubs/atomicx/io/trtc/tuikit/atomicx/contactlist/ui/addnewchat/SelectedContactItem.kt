/* Stands in for the TUIKit atomicx selected-contact chip of the new chat page (not in the vendored slice). */
package io.trtc.tuikit.atomicx.contactlist.ui.addnewchat

import androidx.compose.runtime.Composable
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Avatar
import io.trtc.tuikit.atomicx.contactlist.utils.displayName
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo

@Composable
fun SelectedContactItem(contactInfo: ContactInfo, onContactRemove: () -> Unit) {
    Avatar(avatarUrl = contactInfo.avatarURL, name = contactInfo.displayName, onClick = onContactRemove)
}
