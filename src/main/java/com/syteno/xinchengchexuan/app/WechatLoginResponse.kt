/*
 * Decoded WeChat login result: a phone-binding flag, plus optional challenge fields and an
 * optional token pair.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class WechatLoginResponse(
    val requiresPhoneBinding: Boolean,
    val challengeId: String? = null,
    val challengeExpiresAt: String? = null,
    val tokenPair: AppTokenPair? = null,
)
