/*
 * Describes the detail view of a public listing as a serializable data class that wraps a
 * PublicListingSummary with vehicle, risk-notice and attachment fields.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * With default decoder settings, only fields with defaults may be missing from the input; the
 * other fields must be present, though the nullable ones may be null.
 */
@Serializable
data class PublicListingDetail(
    val listing: PublicListingSummary,
    val energyType: String?,
    val transmissionType: String?,
    val conditionDescription: String?,
    val configurationHighlights: String? = null,
    val dataCompleteness: String,
    val hasVehicleParameters: Boolean,
    val riskNotice: String,
    val riskNoticePlacement: String,
    val serverTime: String,
    val inspectionReportUrl: String? = null,
    val attachmentUrls: List<String> = emptyList(),
)
