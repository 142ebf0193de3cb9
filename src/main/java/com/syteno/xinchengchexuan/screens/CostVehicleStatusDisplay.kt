/*
 * Pairs a status label with its ListingStatusStamp, which may be null.
 */
package com.syteno.xinchengchexuan.screens

internal data class CostVehicleStatusDisplay(
    val label: String,
    val stamp: ListingStatusStamp?,
)
