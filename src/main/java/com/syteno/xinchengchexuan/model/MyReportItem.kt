/*
 * Serializable record of one report entry; description, replyContent and handledAt default to
 * null, so input that omits them still decodes.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MyReportItem(
    val reportId: String,
    val objectType: String,
    val objectTitle: String,
    val reason: String,
    val description: String? = null,
    val status: String,
    val createdAt: String,
    val replyContent: String? = null,
    val handledAt: String? = null,
)
