/*
 * Bundles the current and new password strings into one kotlinx-serializable value.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

@Serializable
data class PhonePasswordChangePayload(
    val currentPassword: String,
    val newPassword: String,
)
