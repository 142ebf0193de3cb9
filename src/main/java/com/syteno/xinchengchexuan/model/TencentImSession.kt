/*
 * Serializable Tencent IM session data: app ID, user ID, signature and expiry string.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class TencentImSession(
    val sdkAppId: Long,
    val userId: String,
    val userSig: String,
    val expiresAt: String
)
