/*
 * A serializable pair made of a challenge id and a phone number.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class SendPhoneBindingCodePayload(
    val challengeId: String,
    val phoneNumber: String,
)
