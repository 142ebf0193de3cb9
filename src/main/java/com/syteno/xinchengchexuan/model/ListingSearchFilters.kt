/*
 * Holds one set of listing search criteria: a text query, an optional hot code, attribute filters,
 * field-value pairs, and paired minimum and maximum bounds for price, registration year, age,
 * mileage and displacement, each kept as an optional String.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of them.
 */
@Serializable
data class ListingSearchFilters(
    val query: String = "",
    val hotCode: String? = null,
    val vehicleAttributes: List<ListingAttributeFilter> = emptyList(),
    val vehicleFields: Map<String, String> = emptyMap(),
    val minimumPriceWan: String? = null,
    val maximumPriceWan: String? = null,
    val minimumRegistrationYear: String? = null,
    val maximumRegistrationYear: String? = null,
    val minimumAgeYears: String? = null,
    val maximumAgeYears: String? = null,
    val minimumMileageWanKm: String? = null,
    val maximumMileageWanKm: String? = null,
    val minimumDisplacementLiters: String? = null,
    val maximumDisplacementLiters: String? = null,
)
