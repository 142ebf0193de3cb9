/*
 * Serializable price update that carries only the price, as a string rather than a number.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantListingPricePayload(
    val priceWan: String
)
