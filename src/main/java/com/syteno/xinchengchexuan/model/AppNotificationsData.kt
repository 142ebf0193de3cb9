/*
 * Wraps one CursorPage of AppNotification items in a serializable holder under the single field
 * page.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class AppNotificationsData(
    val page: CursorPage<AppNotification>
)
