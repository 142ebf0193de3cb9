/*
 * Serializable record of one followed target; province and city codes default to null, so input
 * may omit them.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class AppFollowSummary(
    val targetType: String,
    val targetId: String,
    val targetName: String,
    val provinceCode: String? = null,
    val cityCode: String? = null,
    val createdAt: String
)
