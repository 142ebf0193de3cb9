/*
 * Serializable failure envelope pairing a request id with its ApiError details.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiFailure(
    val requestId: String,
    val error: ApiError,
)
