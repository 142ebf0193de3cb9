/*
 * Drives the listing-management screens for one listing. A route opens either the lists or one
 * listing's costs, and a listing's detail loads together with its vehicle parameters. Cost records
 * are edited through an editor kept in the shared state: create or edit fills its fields, and save
 * sends them, then closes the editor and reloads the costs on success. Delete goes through a
 * pending record that confirm then sends. Every network call runs on the view model's scope and
 * writes its outcome back with mutableState.update. Save and delete read the listing id from the
 * open costs route.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.MerchantListingCostRecord
import com.syteno.xinchengchexuan.model.SaveMerchantListingCostPayload
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads what the manage-listings routes show when they are opened: the lists, or a listing's costs.
 */
internal fun XccxAppViewModel.openMerchantListingRoute(route: AppRoute) {
    when (route) {
        AppRoute.MerchantListings, AppRoute.MerchantPendingListings -> loadMerchantListings()
        is AppRoute.MerchantListingCosts -> loadMerchantListingCosts(route.listingId)
        else -> Unit
    }
}

/**
 * The detail and its parameters are loaded once per listing; opening the same listing again keeps them.
 */
internal fun XccxAppViewModel.ensureMerchantListingDetail(listingId: String) {
    if ((mutableState.value.merchantListingDetail as? LoadState.Content)?.value?.listingId == listingId) return
    loadMerchantListingDetail(listingId)
}

internal fun XccxAppViewModel.loadMerchantListingDetail(listingId: String) {
    val session = currentSession ?: return
    // Both slots go to Loading together, so no detail from another listing stays on screen while
    // the two requests run.
    mutableState.update { it.copy(merchantListingDetail = LoadState.Loading, merchantVehicleParameters = LoadState.Loading) }
    scope.launch {
        // The detail and the parameters are requested concurrently, so the wait is as long as the
        // slower of the two. Both are awaited before the single update, so they appear on screen
        // together.
        val detail = async { XccxAppViewModelMerchantListingDetailDetailResult(this@loadMerchantListingDetail, session, listingId)() }
        val parameters = async { XccxAppViewModelMerchantListingDetailParameterResult(this@loadMerchantListingDetail, session, listingId)() }
        val detailState = detail.await().toLoadState()
        val parameterState = parameters.await().toLoadState()
        mutableState.update { it.copy(merchantListingDetail = detailState, merchantVehicleParameters = parameterState) }
    }
}

internal fun XccxAppViewModel.loadMerchantListingCosts(listingId: String) {
    val session = currentSession ?: return
    mutableState.update { it.copy(merchantListingCosts = LoadState.Loading) }
    scope.launch {
        val result = repository.getMerchantListingCosts(session.accessToken, listingId)
        mutableState.update { it.copy(merchantListingCosts = result.toLoadState()) }
    }
}

internal fun XccxAppViewModel.createMerchantListingCost() {
    // A null editing id makes the next save create a new record rather than update one.
    mutableState.update {
        it.copy(
            isMerchantListingCostEditorVisible = true,
            merchantListingCostEditingId = null,
            merchantListingCostPurpose = "",
            merchantListingCostAmountYuan = "",
        )
    }
}

internal fun XccxAppViewModel.editMerchantListingCost(record: MerchantListingCostRecord) {
    // For amountCent 12345 the field reads "123.45". For 10000, movePointLeft gives 100.00 and
    // stripTrailingZeros gives 1E+2, which toPlainString turns back into "100".
    mutableState.update {
        it.copy(
            isMerchantListingCostEditorVisible = true,
            merchantListingCostEditingId = record.costId,
            merchantListingCostPurpose = record.expensePurpose,
            // To the cent, so saving a changed purpose alone keeps the amount.
            merchantListingCostAmountYuan = record.amountCent.toBigDecimal().movePointLeft(2).stripTrailingZeros().toPlainString(),
        )
    }
}

internal fun XccxAppViewModel.dismissMerchantListingCostEditor() {
    // Clearing the submitting flag here as well means a closed editor never leaves the next one
    // unable to save.
    mutableState.update { it.copy(isMerchantListingCostEditorVisible = false, isSubmittingMerchantListingCost = false) }
}

/**
 * Creates or, with an editing id, updates the record of the listing whose costs are open.
 */
internal fun XccxAppViewModel.saveMerchantListingCost() {
    val session = currentSession ?: return
    val state = mutableState.value
    // Saving needs the costs route to be open, because its listing id names whose cost this is.
    val listingId = (state.route as? AppRoute.MerchantListingCosts)?.listingId ?: return
    // While a save is in flight, a second tap does nothing. The flag is cleared on failure or when
    // the editor closes.
    if (state.isSubmittingMerchantListingCost) return
    // Only the amount is trimmed; the purpose is sent as typed.
    val payload = SaveMerchantListingCostPayload(state.merchantListingCostPurpose, state.merchantListingCostAmountYuan.trim())
    mutableState.update { it.copy(isSubmittingMerchantListingCost = true) }
    scope.launch {
        // The editing id comes from the snapshot taken at the tap, so the request targets the
        // record that was being edited then.
        val editingId = state.merchantListingCostEditingId
        val result = if (editingId == null) {
            repository.createMerchantListingCost(session.accessToken, listingId, payload)
        } else {
            repository.updateMerchantListingCost(session.accessToken, listingId, editingId, payload)
        }
        when (result) {
            is RepositoryResult.Success -> {
                // Closing the editor also clears the submitting flag. The costs are then fetched
                // again so that the saved record shows in the list.
                dismissMerchantListingCostEditor()
                loadMerchantListingCosts(listingId)
            }
            is RepositoryResult.Failure -> {
                // The editor stays open with its fields, so the merchant can correct them and try
                // again.
                mutableState.update { it.copy(isSubmittingMerchantListingCost = false) }
                showNotice(result.message)
            }
        }
    }
}

internal fun XccxAppViewModel.requestDeleteMerchantListingCost(record: MerchantListingCostRecord) {
    // This only marks the record; nothing is deleted until confirmDeleteMerchantListingCost runs.
    mutableState.update { it.copy(pendingDeleteMerchantListingCost = record) }
}

internal fun XccxAppViewModel.dismissDeleteMerchantListingCost() {
    mutableState.update { it.copy(pendingDeleteMerchantListingCost = null, isDeletingMerchantListingCost = false) }
}

internal fun XccxAppViewModel.confirmDeleteMerchantListingCost() {
    val session = currentSession ?: return
    val state = mutableState.value
    val listingId = (state.route as? AppRoute.MerchantListingCosts)?.listingId ?: return
    val record = state.pendingDeleteMerchantListingCost ?: return
    if (state.isDeletingMerchantListingCost) return
    mutableState.update { it.copy(isDeletingMerchantListingCost = true) }
    scope.launch {
        when (val result = repository.deleteMerchantListingCost(session.accessToken, listingId, record.costId)) {
            is RepositoryResult.Success -> {
                // Clearing the pending record closes the confirmation. The reload then drops the
                // deleted record from the list.
                dismissDeleteMerchantListingCost()
                loadMerchantListingCosts(listingId)
            }
            is RepositoryResult.Failure -> {
                mutableState.update { it.copy(isDeletingMerchantListingCost = false) }
                showNotice(result.message)
            }
        }
    }
}
