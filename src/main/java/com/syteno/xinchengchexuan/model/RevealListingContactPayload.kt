/*
 * Serializable request body carrying a contact channel and an idempotency key.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class RevealListingContactPayload(
    val channel: String,
    val idempotencyKey: String,
)
