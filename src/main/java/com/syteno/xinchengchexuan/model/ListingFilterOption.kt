/*
 * Serializable value with code, name, sort order, a multiple flag and an optional notice.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class ListingFilterOption(
    val code: String,
    val name: String,
    val sortOrder: Int,
    val multiple: Boolean,
    val riskNotice: String?
)
