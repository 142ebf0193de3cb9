package com.syteno.xinchengchexuan.app

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Reloads the first page of the merchant's listings for the current search text.
 */
internal fun XccxAppViewModel.loadMerchantListings() {
    val session = currentSession ?: return
    val query = mutableState.value.merchantListingQuery.trim().ifEmpty { null }
    mutableState.update { it.copy(merchantListings = LoadState.Loading, merchantListingsOffset = 0, merchantListingsHasMore = false) }
    scope.launch {
        val result = repository.getMerchantListings(session.accessToken, query, 0, authenticatedListPageSize)
        mutableState.update {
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
}

/**
 * Ends a failed draft or publish: the editor keeps its content so the merchant can retry.
 */
internal fun XccxAppViewModel.finishListingSubmit(code: String, message: String) {
    mutableState.update { it.copy(listingEditor = it.listingEditor.copy(isSubmittingListing = false)) }
    showNotice(message)
}

// A null progress marks an upload that failed; the image stays so it can be removed or retried.
internal fun XccxAppViewModel.failVehicleImageUpload(localPreviewUrl: String, message: String) {
    mutableState.update { state ->
        state.copy(
            listingEditor = state.listingEditor.copy(
                vehicleImages = state.listingEditor.vehicleImages.map {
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
                    if (it.localPreviewUrl == attachmentId) it.copy(uploadProgress = null) else it
                },
            ),
        )
    }
    showNotice(message)
}
