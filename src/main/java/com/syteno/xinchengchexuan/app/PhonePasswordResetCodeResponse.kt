/*
 * Serializable pair of a challenge id and an expiry time, both kept as unparsed strings.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class PhonePasswordResetCodeResponse(
    val challengeId: String,
    val expiresAt: String,
)
