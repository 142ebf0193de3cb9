/*
 * Serializable record holding just one phone number string, with no format checks.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class PhoneRegisterCodePayload(
    val phoneNumber: String,
)
