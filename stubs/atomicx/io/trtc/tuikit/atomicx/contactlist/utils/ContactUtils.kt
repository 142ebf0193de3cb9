/* Stands in for the TUIKit atomicx contact list utils (not in the vendored slice): a contact's shown name. */
package io.trtc.tuikit.atomicx.contactlist.utils

import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo

val ContactInfo.displayName: String get() = title?.ifEmpty { null } ?: contactID
