package io.trtc.tuikit.atomicx.contactlist.ui.groupapplication

import io.trtc.tuikit.atomicxcore.api.contact.GroupApplicationInfo

/**
 * Returns null for every item, so all rows share one content type.
 */
val GroupApplicationListDefaultContentType: (GroupApplicationInfo) -> Any? = { null }
