/*
 * Describes one conversation row, keyed by the peer's user id, with an unread count and an
 * optional preview.
 */
package com.syteno.xinchengchexuan.app

data class TencentImConversation(
    val userId: String,
    val title: String,
    val avatarUrl: String?,
    val unreadCount: Int,
    val preview: String?
)
