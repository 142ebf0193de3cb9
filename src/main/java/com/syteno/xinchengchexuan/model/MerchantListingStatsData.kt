/*
 * Serializable wrapper that carries a list of merchant listing stats records under a single items
 * field.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantListingStatsData(
    val items: List<MerchantListingStats>,
)
