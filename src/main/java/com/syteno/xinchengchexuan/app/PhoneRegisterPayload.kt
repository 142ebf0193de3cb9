/*
 * Bundles a phone registration request's number, code, password, device and agreement flag into
 * one serializable object.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class PhoneRegisterPayload(
    val challengeId: String,
    val phoneNumber: String,
    val verificationCode: String,
    val password: String,
    val platform: String,
    val deviceId: String,
    val agreementsAccepted: Boolean,
)
