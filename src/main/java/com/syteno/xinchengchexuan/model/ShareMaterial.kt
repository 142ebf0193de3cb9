/*
 * Bundles one listing's share content for a given channel (title, text, public link, optional
 * image, report and attachment links), serializable with kotlinx.serialization.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

/**
 * Because of the defaults, input missing the list fields decodes to empty lists, and input missing
 * the report URL decodes to null.
 */
@Serializable
data class ShareMaterial(
    val listingId: String,
    val channel: ShareChannel,
    val title: String,
    val content: String,
    val publicUrl: String,
    val imageUrls: List<String> = emptyList(),
    val inspectionReportUrl: String? = null,
    val attachmentUrls: List<String> = emptyList()
)
