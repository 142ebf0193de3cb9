/*
 * Publishes a merchant listing in two repository calls. It first gets a draft id, either the one
 * kept in the editor or a new one created from the editor fields and the recognised vehicle, and
 * then publishes that id. A new draft id is written into the shared state before publishing, so a
 * failed publish leaves it there for the next attempt. Any failure goes to finishListingSubmit and
 * stops. On success the stored draft and the editor are cleared, the screen navigates back, and
 * the merchant listings are reloaded when the user returns to a listings screen.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.CreateMerchantListingPayload
import com.syteno.xinchengchexuan.model.VehicleRecognitionResult
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.update

/**
 * The editor argument is a snapshot used only to build the payload. State writes copy the current
 * listingEditor from mutableState instead, so edits made while the repository call is suspended
 * are kept.
 */
internal suspend fun XccxAppViewModel.submitListing(
    editor: ListingEditorState,
    session: StoredAppSession,
    recognizedVehicle: VehicleRecognitionResult,
    resolvedEnergyType: String,
    resolvedTransmissionType: String
) {
    // A draft id kept from an earlier attempt is reused, so a retry after a failed publish doesn't
    // create a second draft. A listing mileage of "1.5" is sent as "15000" (rounded to the
    // kilometre, so "2.51" is 25100), and a non-numeric entry is sent unchanged.
    val listingId = editor.draftListingId ?: when (
        val result = repository.createMerchantListingDraft(
            accessToken = session.accessToken,
            payload = CreateMerchantListingPayload(
                editingListingId = editor.editingListingId,
                vehicleResultId = recognizedVehicle.vehicle.resultId,
                title = recognizedVehicle.vehicle.modelName.ifBlank { editor.title },
                priceWan = editor.priceWan,
                acquisitionCostWan = editor.acquisitionCostWan,
                firstRegistrationMonth = editor.registrationMonth,
                // Mileage is entered in units of ten thousand kilometres.
                mileageKm = editor.mileageKm.toDoubleOrNull()?.let { wan -> (wan * 10000).roundToInt().toString() }
                    ?: editor.mileageKm,
                transferCount = editor.transferCount,
                addressDisplay = editor.region.takeIf { it.isNotBlank() },
                provinceCode = editor.provinceCode,
                cityCode = editor.cityCode,
                energyType = resolvedEnergyType,
                transmissionType = resolvedTransmissionType,
                conditionDescription = editor.conditionDescription,
                configurationHighlights = editor.configurationHighlights,
                vehicleAttributes = editor.vehicleAttributeSelections,
                vehicleImageUrls = editor.vehicleImages.mapNotNull { it.uploadedUrl },
                inspectionReportUrl = editor.vehicleReportUrl,
                vehicleAttachmentUrls = editor.vehicleAttachments.mapNotNull { it.uploadedUrl }
            )
        )
    ) {
        is RepositoryResult.Success -> {
            mutableState.update {
                it.copy(listingEditor = it.listingEditor.copy(draftListingId = result.data.listingId))
            }
            result.data.listingId
        }
        is RepositoryResult.Failure -> {
            // Ends the submit with the draft error and returns before any publish attempt, which
            // leaves draftListingId unset.
            finishListingSubmit(result.code, result.message)
            return
        }
    }

    when (val result = repository.publishMerchantListing(session.accessToken, listingId)) {
        is RepositoryResult.Success -> {
            // Read before navigating back, so it reflects the back stack as it was when publishing
            // succeeded; an empty stack gives FindCarHome.
            val targetRoute = mutableState.value.backStack.lastOrNull() ?: AppRoute.FindCarHome
            runtimeInfo.clearListingDraft()
            mutableState.update {
                it.copy(
                    listingEditor = ListingEditorState(),
                )
            }
            navigateBackImmediately()
            // Only the two merchant listing screens reload their list after a publish.
            if (targetRoute == AppRoute.MerchantListings || targetRoute == AppRoute.MerchantPendingListings) {
                loadMerchantListings()
            }
            showNotice("车源已提交审核，审核通过后会公开展示")
        }
        is RepositoryResult.Failure -> finishListingSubmit(result.code, result.message)
    }
}
