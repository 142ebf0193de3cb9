/*
 * Serializable result of a listing write, carrying the listing identifier plus its status and
 * review status strings.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantListingWriteResult(
    val listingId: String,
    val status: String,
    val reviewStatus: String,
)
