/*
 * Wraps a list of notification ID strings in a kotlinx.serialization data class.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MarkNotificationsReadPayload(
    val notificationIds: List<String>
)
