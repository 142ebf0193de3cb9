/*
 * Serializable product price, with the amount in whole cents, display text and duration in days.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * effectiveAt defaults to null, so input without that key still decodes.
 */
@Serializable
data class CommercePrice(
    val productCode: String,
    val priceCent: Long,
    val priceText: String,
    val durationDays: Int,
    val version: Int,
    val effectiveAt: String? = null,
)
