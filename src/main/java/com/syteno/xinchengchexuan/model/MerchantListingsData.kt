/*
 * Serializable page of listing summaries, where hasMore defaults to false whenever the decoded
 * input omits that field.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantListingsData(
    val items: List<MerchantListingSummary>,
    val hasMore: Boolean = false,
)
