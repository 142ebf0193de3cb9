/*
 * Serializable reply whose single flag says whether phone binding also requires a password.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class PhoneBindingCodeResponse(
    val requiresPassword: Boolean,
)
