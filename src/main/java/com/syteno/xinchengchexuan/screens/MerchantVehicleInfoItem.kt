/*
 * Pairs a label with a raw value that may be null.
 */
package com.syteno.xinchengchexuan.screens

internal data class MerchantVehicleInfoItem(
    val label: String,
    val rawValue: String?
)
