/*
 * Serializable login payload holding the authorization code, platform, device id and whether the
 * agreements were accepted.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class WechatLoginPayload(
    val authorizationCode: String,
    val platform: String,
    val deviceId: String,
    val agreementsAccepted: Boolean,
)
