/*
 * Serializable record of a challenge id and expiry time, both kept as unparsed strings.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class PhoneRegisterCodeResponse(
    val challengeId: String,
    val expiresAt: String,
)
