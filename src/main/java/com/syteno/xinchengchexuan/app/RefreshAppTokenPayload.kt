package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

/**
 * Private to this file; both fields lack defaults, so serialization always writes them.
 */
@Serializable
private data class RefreshAppTokenPayload(
    val refreshToken: String,
    val deviceId: String
)
