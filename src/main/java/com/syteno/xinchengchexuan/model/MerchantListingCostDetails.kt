/*
 * Serializable list of listing cost records plus a flag permitting modification.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantListingCostDetails(
    val canModify: Boolean,
    val records: List<MerchantListingCostRecord>
)
