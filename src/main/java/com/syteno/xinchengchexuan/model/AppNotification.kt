/*
 * Holds one notification's id, type, title, summary, read flag and creation time as a
 * kotlinx.serialization record.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class AppNotification(
    val notificationId: String,
    val type: String,
    val title: String,
    val summary: String,
    val isRead: Boolean,
    val createdAt: String
)
