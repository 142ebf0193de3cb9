package com.syteno.xinchengchexuan.app

import kotlinx.serialization.Serializable

/**
 * Expiry times stay the server's strings; StoredAppSession.from copies all four unchanged.
 */
@Serializable
data class AppTokenPair(
    val accessToken: String,
    val accessTokenExpiresAt: String,
    val refreshToken: String,
    val refreshTokenExpiresAt: String,
)
