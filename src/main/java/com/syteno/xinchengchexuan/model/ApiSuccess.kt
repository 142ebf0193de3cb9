/*
 * Generic serializable envelope pairing a request id with data of type T; its serializer needs one
 * for T.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiSuccess<T>(
    val requestId: String,
    val data: T,
)
