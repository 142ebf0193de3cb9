/*
 * Pairs a user id with the display name and optional avatar shown for it.
 */
package com.syteno.xinchengchexuan.app

data class TencentImConversationProfile(
    val userId: String,
    val displayName: String,
    val avatarUrl: String?
)
