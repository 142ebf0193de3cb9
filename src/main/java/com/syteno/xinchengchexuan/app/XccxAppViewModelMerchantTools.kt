/*
 * Handles the merchant tools' business statistics, cost statistics and vehicle acquisition
 * screens. It works on the view model's shared mutableState, and each network call runs in a scope
 * coroutine that writes its answer back into state. The acquisition flow must start with
 * submitAcquisition, which sets modelQuery and the first results. selectAcquisitionStatus does
 * nothing until modelQuery is set, and loadMoreAcquisitionResults needs results in Content, so
 * both work on what that lookup produced.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.SimilarListingSearchResult
import com.syteno.xinchengchexuan.model.VehicleVinLookupPayload
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads the business KPIs and the top 5 listings of one range together; range codes are the
 * repository's: today, week, month, custom (with both dates).
 */
internal fun XccxAppViewModel.selectMerchantStatsRange(range: String, startDate: String?, endDate: String?) {
    // Without a session nothing changes, and the chosen range is not recorded either.
    val session = currentSession ?: return
    // Null dates are stored as empty strings so the comparison below works. Choosing "week" twice
    // with null dates compares "" to "" and counts as the same range.
    mutableState.update {
        // The same range reloaded keeps its figures shown until the answer arrives.
        val same = range == it.merchantStatsRange && startDate.orEmpty() == it.merchantStatsCustomStartDate && endDate.orEmpty() == it.merchantStatsCustomEndDate
        it.copy(
            merchantStatsRange = range,
            merchantStatsCustomStartDate = startDate.orEmpty(),
            merchantStatsCustomEndDate = endDate.orEmpty(),
            merchantStats = if (same) it.merchantStats else LoadState.Loading,
            merchantListingStats = if (same) it.merchantListingStats else LoadState.Loading,
        )
    }
    scope.launch {
        // Both requests start inside the same coroutine before either is awaited, so they run
        // concurrently. Waiting for the overview first does not delay the listings request.
        val overview = async { XccxAppViewModelMerchantStatsOverview(this@selectMerchantStatsRange, session.accessToken, range, startDate.orEmpty(), endDate.orEmpty())() }
        val listings = async { XccxAppViewModelMerchantStatsListings(this@selectMerchantStatsRange, session.accessToken, range, startDate.orEmpty(), endDate.orEmpty())() }
        val overviewResult = overview.await()
        val listingsResult = listings.await()
        // One update writes both results, so the KPI panel and the top-listings panel leave
        // Loading together.
        mutableState.update { it.copy(merchantStats = overviewResult.toLoadState(), merchantListingStats = listingsResult.toLoadState()) }
    }
}

/**
 * Kept in the shared state so the business data list can return to the same item and pixel offset
 * when its screen is shown again.
 */
internal fun XccxAppViewModel.saveBusinessDataScrollPosition(index: Int, offset: Int) {
    mutableState.update { it.copy(businessDataScrollIndex = index, businessDataScrollOffset = offset) }
}

/**
 * Unlike the KPI range, this always drops to Loading, even when the same range is chosen again.
 * The repository gets the nullable dates as given, while the state keeps them as empty strings.
 */
internal fun XccxAppViewModel.selectMerchantCostStatsRange(range: String, startDate: String?, endDate: String?) {
    val session = currentSession ?: return
    mutableState.update {
        it.copy(
            merchantCostStatsRange = range,
            merchantCostStatsCustomStartDate = startDate.orEmpty(),
            merchantCostStatsCustomEndDate = endDate.orEmpty(),
            merchantCostStatistics = LoadState.Loading,
        )
    }
    scope.launch {
        val result = repository.getMerchantCostStatistics(session.accessToken, range, startDate, endDate)
        mutableState.update { it.copy(merchantCostStatistics = result.toLoadState()) }
    }
}

/**
 * The whole editor is replaced, so callers pass a copy of the current editor with their change
 * applied.
 */
internal fun XccxAppViewModel.updateAcquisitionEditor(value: AcquisitionEditorState) {
    mutableState.update { it.copy(acquisitionEditor = value) }
}

/**
 * Looks the VIN up, then opens the results with the first page of similar vehicles of the chosen
 * status; the backend refuses a malformed VIN and an account without the acquisition tool.
 */
internal fun XccxAppViewModel.submitAcquisition() {
    val session = currentSession ?: return
    val editor = mutableState.value.acquisitionEditor
    // Prevents a second lookup while one runs. On success isQuerying stays true until the similar
    // listings have also arrived.
    if (editor.isQuerying) return
    mutableState.update { it.copy(acquisitionEditor = editor.copy(isQuerying = true)) }
    scope.launch {
        when (val lookup = repository.lookupVehicleVin(session.accessToken, VehicleVinLookupPayload(editor.vin.trim()))) {
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(acquisitionEditor = it.acquisitionEditor.copy(isQuerying = false)) }
                showNotice(lookup.message)
            }
            is RepositoryResult.Success -> {
                val vehicle = lookup.data
                // Null parts are dropped, so brand and series names with year 2021 give "<brand>
                // <series> 2021", and a missing series leaves no double space. If every part is
                // null the query is empty, and later status changes then return early.
                val query = listOfNotNull(vehicle.brandName, vehicle.seriesName, vehicle.modelYear?.toString()).joinToString(" ")
                mutableState.update {
                    it.copy(acquisitionEditor = it.acquisitionEditor.copy(vehicleResult = vehicle, modelQuery = query, similarResults = LoadState.Loading))
                }
                // Results and Loading are set before navigating, so the results screen opens
                // already showing the vehicle and a loading list.
                navigate(AppRoute.AcquisitionResults)
                // The status comes from the editor captured before the coroutine started.
                val result = repository.findSimilarListings(query, editor.similarStatus)
                mutableState.update {
                    it.copy(acquisitionEditor = it.acquisitionEditor.copy(isQuerying = false, similarResults = result.toLoadState()))
                }
            }
        }
    }
}

internal fun XccxAppViewModel.selectAcquisitionStatus(status: String) {
    val editor = mutableState.value.acquisitionEditor
    // Choosing the status already shown does nothing. So does any status before a VIN lookup has
    // produced a model query.
    if (editor.similarStatus == status || editor.modelQuery.isBlank()) return
    // The old list stays visible and only isRefreshingSimilarResults marks the reload, rather than
    // switching to Loading.
    mutableState.update { it.copy(acquisitionEditor = editor.copy(similarStatus = status, isRefreshingSimilarResults = true)) }
    scope.launch {
        val result = repository.findSimilarListings(editor.modelQuery, status)
        mutableState.update {
            it.copy(acquisitionEditor = it.acquisitionEditor.copy(isRefreshingSimilarResults = false, similarResults = result.toLoadState()))
        }
    }
}

/**
 * Appends the next page to the list of the current status; counts and paging come from the answer.
 */
internal fun XccxAppViewModel.loadMoreAcquisitionResults() {
    val editor = mutableState.value.acquisitionEditor
    // Only loaded content can be extended; Loading, Empty and Error leave nothing to page.
    val current = (editor.similarResults as? LoadState.Content)?.value ?: return
    // Stops at the last page and prevents two concurrent page requests from appending twice.
    if (!current.hasMore || editor.isLoadingMoreSimilarResults) return
    mutableState.update { it.copy(acquisitionEditor = editor.copy(isLoadingMoreSimilarResults = true)) }
    scope.launch {
        // The status of the loaded page is used, not the editor's, so the new page belongs to the
        // list being extended.
        val result = repository.findSimilarListings(editor.modelQuery, current.status, current.nextCursor)
        mutableState.update {
            // The new page supplies the cursor, hasMore and other fields, while both lists are
            // concatenated. For example, 20 on-sale items already loaded plus 20 more give 40.
            val merged: SimilarListingSearchResult? = (result as? RepositoryResult.Success)?.data?.let { page ->
                page.copy(onSale = current.onSale + page.onSale, sold = current.sold + page.sold)
            }
            it.copy(
                acquisitionEditor = it.acquisitionEditor.copy(
                    isLoadingMoreSimilarResults = false,
                    similarResults = merged?.let { page -> LoadState.Content(page) } ?: it.acquisitionEditor.similarResults,
                ),
            )
        }
        (result as? RepositoryResult.Failure)?.let { showNotice(it.message) }
    }
}
