/*
 * Holds the account profile fields stored with a session; only the nickname and the merchant flag
 * are required.
 */
package com.syteno.xinchengchexuan.app

data class StoredAccountSnapshot(
    val nickname: String,
    val avatarUrl: String?,
    val bio: String?,
    val isMerchant: Boolean,
    val salespersonId: String? = null,
    val wechatNickname: String? = null,
    val phoneMask: String? = null
)
