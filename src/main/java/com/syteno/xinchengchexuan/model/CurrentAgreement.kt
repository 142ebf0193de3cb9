/*
 * Serializable record of one agreement: its type, version, title, content URL and effective time,
 * all held as strings.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class CurrentAgreement(
    val type: String,
    val version: String,
    val title: String,
    val contentUrl: String,
    val effectiveAt: String
)
