/*
 * Carries one similar listing's data for kotlinx.serialization, and only title, amountCent and
 * occurredAt must be present.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be missing from the input and then decode as null.
 */
@Serializable
data class SimilarListing(
    val title: String,
    val imageUrl: String? = null,
    val firstRegistrationMonth: String? = null,
    val mileageKm: Int? = null,
    val cityCode: String? = null,
    val amountCent: Long,
    val occurredAt: String
)
