/*
 * Serializable report body: target objectType and objectId, a reasonCode and an optional
 * description.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateReportPayload(
    val objectType: String,
    val objectId: String,
    val reasonCode: String,
    val description: String? = null
)
