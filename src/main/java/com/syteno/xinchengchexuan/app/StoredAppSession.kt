/*
 * Bundles the access and refresh tokens and their expiry strings with an optional account snapshot
 * into one storable value.
 */
package com.syteno.xinchengchexuan.app

data class StoredAppSession(
    val accessToken: String,
    val accessTokenExpiresAt: String,
    val refreshToken: String,
    val refreshTokenExpiresAt: String,
    val accountSnapshot: StoredAccountSnapshot? = null
) {
    companion object {
        /**
         * Copies every field of the token pair unchanged; the snapshot is null unless the caller
         * passes one.
         */
        fun from(
            tokenPair: AppTokenPair,
            accountSnapshot: StoredAccountSnapshot? = null
        ): StoredAppSession {
            return StoredAppSession(
                accessToken = tokenPair.accessToken,
                accessTokenExpiresAt = tokenPair.accessTokenExpiresAt,
                refreshToken = tokenPair.refreshToken,
                refreshTokenExpiresAt = tokenPair.refreshTokenExpiresAt,
                accountSnapshot = accountSnapshot
            )
        }
    }
}
