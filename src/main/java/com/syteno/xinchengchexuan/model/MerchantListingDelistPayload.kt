/*
 * Serializable delist request with a required reason and an optional amount string that is null
 * when omitted.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantListingDelistPayload(
    val reason: String,
    val amountWan: String? = null
)
