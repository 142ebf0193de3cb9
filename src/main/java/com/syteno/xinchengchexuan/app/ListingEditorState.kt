/*
 * Holds the whole listing editor form as one immutable value. Text inputs are kept as raw strings,
 * alongside flags for vehicle recognition and submission in progress, images, attachments and
 * vehicle report upload progress. Being a serializable data class, it can be encoded and restored
 * as a unit.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.VehicleAttributeSelection
import com.syteno.xinchengchexuan.model.VehicleRecognitionResult
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class ListingEditorState(
    val step: Int = 1,
    val title: String = "",
    val priceWan: String = "",
    val acquisitionCostWan: String = "",
    val registrationMonth: String = "",
    val registrationDateFromOcr: Boolean = false,
    val mileageKm: String = "",
    val region: String = "",
    val province: String = "",
    val city: String = "",
    val provinceCode: String? = null,
    val cityCode: String? = null,
    val transferCount: String = "0",
    val conditionDescription: String = "",
    val energyType: String = "",
    val transmissionType: String = "",
    val recognizedVehicle: VehicleRecognitionResult? = null,
    val isRecognizingVehicle: Boolean = false,
    val isSubmittingListing: Boolean = false,
    val draftListingId: String? = null,
    val editingListingId: String? = null,
    val licenseImagePreviewUrl: String? = null,
    val conditionTags: Set<String> = emptySet(),
    val vehicleAttributeSelections: List<VehicleAttributeSelection> = emptyList(),
    val configurationHighlights: String = "",
    val vehicleImageCount: Int = 0,
    val vehicleImages: List<VehicleImageState> = emptyList(),
    val vehicleAttachments: List<VehicleAttachmentState> = emptyList(),
    val hasVehicleReport: Boolean = false,
    val vehicleReportPreviewUrl: String? = null,
    val vehicleReportUrl: String? = null,
    val vehicleReportUploadProgress: Int? = null,
    @Transient val listingPublishRulesConfirmed: Boolean = false,
)
