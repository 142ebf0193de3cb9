/*
 * Wraps a single phone number string in a kotlinx-serializable object.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class PhonePasswordResetCodePayload(
    val phoneNumber: String,
)
