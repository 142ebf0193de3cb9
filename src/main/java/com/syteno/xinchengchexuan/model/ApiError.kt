/*
 * Serializable error record holding a code, message text and a retryable flag.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val code: String,
    val message: String,
    val retryable: Boolean,
)
