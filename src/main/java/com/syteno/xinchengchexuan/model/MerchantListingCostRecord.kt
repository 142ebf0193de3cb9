/*
 * Serializable listing expense with its amount in whole cents and both timestamps kept as strings.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantListingCostRecord(
    val costId: Long,
    val expensePurpose: String,
    val amountCent: Long,
    val occurredAt: String,
    val updatedAt: String
)
