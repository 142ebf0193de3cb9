/*
 * Serializable request that completes a phone-binding challenge; only password has a default, so
 * callers may omit it.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class CompletePhoneBindingPayload(
    val challengeId: String,
    val phoneNumber: String,
    val verificationCode: String,
    val password: String = "",
    val platform: String,
    val deviceId: String,
)
