/*
 * Serializable body pairing an expense purpose with a yuan amount held as text, not a number.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class SaveMerchantListingCostPayload(
    val expensePurpose: String,
    val amountYuan: String,
)
