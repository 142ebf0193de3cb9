/*
 * Backs the merchant's listing management: the paged, searchable list, the list of listings in
 * review, and dialogs for changing a price, delisting, and deleting rejected listings. Each dialog
 * keeps its listing in a pending field, its input text in state, and a submitting flag that
 * ignores repeated taps. On success the dialog closes and reloadChangedMerchantListing fetches the
 * list again, plus the listing's detail when that is open. Paging keeps an offset in state; a
 * reload sets it to zero and each page adds its item count. The file also ends listing-editor
 * submits and uploads that have failed.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.MerchantListingDelistPayload
import com.syteno.xinchengchexuan.model.MerchantListingPricePayload
import com.syteno.xinchengchexuan.model.MerchantListingSummary
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The pending screen's stage: listings awaiting review or rejected by it.
private const val reviewingListingStatus = "reviewing"

// The delist reason that closes a deal and so needs the deal amount.
internal const val soldDelistReason = "已售出"

/**
 * Reloads the first page of the merchant's listings for the current search text, and the listings
 * still in review, so either management screen shows what was just submitted or changed.
 */
internal fun XccxAppViewModel.loadMerchantListings() {
    val session = currentSession ?: return
    // Search text that is blank or only whitespace is passed as null.
    val query = mutableState.value.merchantListingQuery.trim().ifEmpty { null }
    // Setting hasMore to false stops loadMoreMerchantListings until this first page has arrived.
    mutableState.update {
        it.copy(
            merchantListings = LoadState.Loading,
            merchantPendingListings = LoadState.Loading,
            merchantListingsOffset = 0,
            merchantListingsHasMore = false,
        )
    }
    scope.launch {
        val result = repository.getMerchantListings(session.accessToken, query, 0, authenticatedListPageSize)
        mutableState.update {
            // A first page of 20 items with hasMore true leaves the offset at 20 for the next
            // request. A page with no items gives Empty instead of an empty Content.
            when (result) {
                is RepositoryResult.Success -> it.copy(
                    merchantListings = if (result.data.items.isEmpty()) LoadState.Empty else LoadState.Content(result.data.items),
                    merchantListingsOffset = result.data.items.size,
                    merchantListingsHasMore = result.data.hasMore,
                )
                is RepositoryResult.Failure -> it.copy(merchantListings = LoadState.Error(result.message, result.retryable, result.requestId))
            }
        }
    }
    // The review list is fetched in parallel and gets no search text, so a search does not narrow
    // it.
    scope.launch {
        val result = repository.getMerchantListings(session.accessToken, limit = authenticatedListPageSize, status = reviewingListingStatus)
        mutableState.update {
            it.copy(
                merchantPendingListings = when (result) {
                    is RepositoryResult.Success -> if (result.data.items.isEmpty()) LoadState.Empty else LoadState.Content(result.data.items)
                    is RepositoryResult.Failure -> LoadState.Error(result.message, result.retryable, result.requestId)
                },
            )
        }
    }
}

internal fun XccxAppViewModel.updateMerchantListingQuery(query: String) {
    mutableState.update { it.copy(merchantListingQuery = query) }
}

internal fun XccxAppViewModel.clearMerchantListingSearch() {
    updateMerchantListingQuery("")
    loadMerchantListings()
}

/**
 * Appends the next page at the offset reached so far; a failed page leaves the list as it was.
 */
internal fun XccxAppViewModel.loadMoreMerchantListings() {
    val session = currentSession ?: return
    val state = mutableState.value
    // When there is no further page, or one is already loading, the call does nothing.
    if (!state.merchantListingsHasMore || state.isLoadingMoreMerchantListings) return
    mutableState.update { it.copy(isLoadingMoreMerchantListings = true) }
    scope.launch {
        // The query comes from the same snapshot as the offset, so the page continues the search
        // that was on screen at the tap.
        val query = state.merchantListingQuery.trim().ifEmpty { null }
        val result = repository.getMerchantListings(session.accessToken, query, state.merchantListingsOffset, authenticatedListPageSize)
        mutableState.update {
            when (result) {
                is RepositoryResult.Success -> it.copy(
                    merchantListings = LoadState.Content((it.merchantListings as? LoadState.Content)?.value.orEmpty() + result.data.items),
                    merchantListingsOffset = it.merchantListingsOffset + result.data.items.size,
                    merchantListingsHasMore = result.data.hasMore,
                    isLoadingMoreMerchantListings = false,
                )
                is RepositoryResult.Failure -> it.copy(isLoadingMoreMerchantListings = false)
            }
        }
        if (result is RepositoryResult.Failure) showNotice(result.message)
    }
}

internal fun XccxAppViewModel.deleteRejectedMerchantListing(listingId: String) {
    val session = currentSession ?: return
    scope.launch {
        when (val result = repository.deleteRejectedMerchantListing(session.accessToken, listingId)) {
            is RepositoryResult.Success -> {
                // The lists are reloaded so the deleted listing leaves the review list.
                showNotice("车源已删除")
                loadMerchantListings()
            }
            is RepositoryResult.Failure -> showNotice(result.message)
        }
    }
}

/**
 * The price field starts from the current price in 万元.
 */
internal fun XccxAppViewModel.requestMerchantListingPrice(listing: MerchantListingSummary) {
    mutableState.update { it.copy(pendingMerchantListingPrice = listing, merchantListingPriceWan = formatListingPriceWan(listing.priceCent)) }
}

internal fun XccxAppViewModel.dismissMerchantListingPrice() {
    // The typed price is cleared as well, so the next dialog starts from the listing's own price.
    mutableState.update { it.copy(pendingMerchantListingPrice = null, merchantListingPriceWan = "", isSubmittingMerchantListingPrice = false) }
}

/**
 * The text goes as typed; the backend decides whether it is a price and its refusal is shown.
 */
internal fun XccxAppViewModel.confirmMerchantListingPrice() {
    val session = currentSession ?: return
    val state = mutableState.value
    val listing = state.pendingMerchantListingPrice ?: return
    // A submission already in flight makes further taps do nothing.
    if (state.isSubmittingMerchantListingPrice) return
    mutableState.update { it.copy(isSubmittingMerchantListingPrice = true) }
    scope.launch {
        // The payload is built from the text in the snapshot taken at the tap.
        val payload = MerchantListingPricePayload(state.merchantListingPriceWan.trim())
        when (val result = repository.updateMerchantListingPrice(session.accessToken, listing.listingId, payload)) {
            is RepositoryResult.Success -> {
                dismissMerchantListingPrice()
                showNotice("价格已修改")
                // The reload comes after the dialog closes, so the list and any open detail show
                // the price the backend now holds.
                reloadChangedMerchantListing(listing.listingId)
            }
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(isSubmittingMerchantListingPrice = false) }
                showNotice(result.message)
            }
        }
    }
}

internal fun XccxAppViewModel.requestMerchantListingDelist(listing: MerchantListingSummary) {
    mutableState.update {
        // Reason and amount are cleared on every opening, so input from an earlier dialog never
        // carries over.
        it.copy(pendingMerchantListingDelist = listing, merchantListingDelistReason = "", merchantListingDelistAmountWan = "")
    }
}

internal fun XccxAppViewModel.dismissMerchantListingDelist() {
    // The reason and amount text stay as they are; the next requestMerchantListingDelist clears
    // them.
    mutableState.update { it.copy(pendingMerchantListingDelist = null, isSubmittingMerchantListingDelist = false) }
}

/**
 * Only a sale carries the deal amount; the chosen reason is shown once the listing is off sale.
 */
internal fun XccxAppViewModel.confirmMerchantListingDelist() {
    val session = currentSession ?: return
    val state = mutableState.value
    val listing = state.pendingMerchantListingDelist ?: return
    if (state.isSubmittingMerchantListingDelist) return
    val reason = state.merchantListingDelistReason
    // With reason "已售出" and amount text " 12.5 ", the payload carries "12.5". Any other reason
    // sends null, whatever amount was typed.
    val amount = state.merchantListingDelistAmountWan.trim().takeIf { reason == soldDelistReason }
    mutableState.update { it.copy(isSubmittingMerchantListingDelist = true) }
    scope.launch {
        when (val result = repository.delistMerchantListing(session.accessToken, listing.listingId, MerchantListingDelistPayload(reason, amount))) {
            is RepositoryResult.Success -> {
                dismissMerchantListingDelist()
                // The reason goes into its own field, so it outlives the closed dialog and the
                // screen can show it.
                mutableState.update { it.copy(merchantListingDelistResultReason = reason) }
                reloadChangedMerchantListing(listing.listingId)
            }
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(isSubmittingMerchantListingDelist = false) }
                showNotice(result.message)
            }
        }
    }
}

// The list, and the owner's detail when it shows this listing, show what the backend now holds.
private fun XccxAppViewModel.reloadChangedMerchantListing(listingId: String) {
    loadMerchantListings()
    // The detail is reloaded only when it holds this listing. Another listing's detail, or a
    // detail not yet loaded, is left alone.
    if ((mutableState.value.merchantListingDetail as? LoadState.Content)?.value?.listingId == listingId) {
        loadMerchantListingDetail(listingId)
    }
}

/**
 * Ends a failed draft or publish: the editor keeps its content so the merchant can retry.
 */
internal fun XccxAppViewModel.finishListingSubmit(code: String, message: String) {
    // Only the submitting flag changes, so every other field of the editor is kept.
    mutableState.update { it.copy(listingEditor = it.listingEditor.copy(isSubmittingListing = false)) }
    showNotice(message)
}

// A null progress marks an upload that failed; the image stays so it can be removed or retried.
internal fun XccxAppViewModel.failVehicleImageUpload(localPreviewUrl: String, message: String) {
    mutableState.update { state ->
        state.copy(
            listingEditor = state.listingEditor.copy(
                vehicleImages = state.listingEditor.vehicleImages.map {
                    // Only the image whose preview url matches loses its progress; the others keep
                    // theirs.
                    if (it.localPreviewUrl == localPreviewUrl) it.copy(uploadProgress = null) else it
                },
            ),
        )
    }
    showNotice(message)
}

internal fun XccxAppViewModel.failVehicleAttachmentUpload(attachmentId: String, message: String) {
    mutableState.update { state ->
        state.copy(
            listingEditor = state.listingEditor.copy(
                vehicleAttachments = state.listingEditor.vehicleAttachments.map {
                    // Attachments are matched by their localPreviewUrl against the given
                    // attachment id.
                    if (it.localPreviewUrl == attachmentId) it.copy(uploadProgress = null) else it
                },
            ),
        )
    }
    showNotice(message)
}
