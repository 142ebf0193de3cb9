/*
 * Serializable record carrying a challenge id, phone number, verification code and new password,
 * all as plain strings.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class PhonePasswordResetPayload(
    val challengeId: String,
    val phoneNumber: String,
    val verificationCode: String,
    val newPassword: String,
)
