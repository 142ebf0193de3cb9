/*
 * Immutable state for an acquisition editor. It holds the VIN and model query, the decoded vehicle
 * result, and similar-listing search results with their querying, refreshing and load-more flags.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.SimilarListingSearchResult
import com.syteno.xinchengchexuan.model.VehicleVinData

/**
 * similarStatus starts as "sold", and similarResults starts Idle until a search runs.
 */
data class AcquisitionEditorState(
    val vin: String = "",
    val modelQuery: String = "",
    val vehicleResult: VehicleVinData? = null,
    val isQuerying: Boolean = false,
    val similarResults: LoadState<SimilarListingSearchResult> = LoadState.Idle,
    val similarStatus: String = "sold",
    val isRefreshingSimilarResults: Boolean = false,
    val isLoadingMoreSimilarResults: Boolean = false,
)
