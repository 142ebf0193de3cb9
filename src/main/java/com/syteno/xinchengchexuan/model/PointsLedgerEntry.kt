/*
 * Serializable ledger row whose applied delta, resulting balance and creation time are all held as
 * plain strings.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class PointsLedgerEntry(
    val publicId: String,
    val sourceType: String,
    val appliedDelta: String,
    val balanceAfter: String,
    val reasonCode: String,
    val createdAt: String
)
