/*
 * Carries the listing filter choices and the server time as one immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Only hotOptions and vehicleFieldGroups have defaults, so input without them decodes to empty
 * lists, while a missing required field fails decoding.
 */
@Serializable
data class ListingFilters(
    val brands: List<VehicleBrand>,
    val systemLabels: List<ListingFilterOption>,
    val conditionTags: List<ListingFilterOption>,
    val inspectionOptions: List<ListingFilterOption>,
    val sortOptions: List<ListingFilterOption>,
    val serverTime: String,
    val hotOptions: List<ListingFilterOption> = emptyList(),
    val vehicleFieldGroups: List<ListingFilterGroup> = emptyList(),
)
