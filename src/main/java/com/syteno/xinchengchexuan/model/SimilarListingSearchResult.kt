/*
 * Holds one serializable search result: counts and lists of similar listings on sale and sold,
 * plus paging state.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding, and nothing ties the counts to the list sizes.
 */
@Serializable
data class SimilarListingSearchResult(
    val query: String,
    val modelYear: Int? = null,
    val onSaleCount: Int,
    val soldCount: Int,
    val onSale: List<SimilarListing> = emptyList(),
    val sold: List<SimilarListing> = emptyList(),
    val status: String = "sold",
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
)
