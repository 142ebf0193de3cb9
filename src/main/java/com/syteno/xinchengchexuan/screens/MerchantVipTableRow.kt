/*
 * Holds one table row whose four columns are all kept as strings.
 */
package com.syteno.xinchengchexuan.screens

internal data class MerchantVipTableRow(
    val level: String,
    val threshold: String,
    val multiplier: String,
    val dailyCap: String
)
