/*
 * Serializable phone login request carrying credentials, platform, device identifier and whether
 * agreements were accepted.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class PhoneLoginPayload(
    val phoneNumber: String,
    val password: String,
    val platform: String,
    val deviceId: String,
    val agreementsAccepted: Boolean,
)
