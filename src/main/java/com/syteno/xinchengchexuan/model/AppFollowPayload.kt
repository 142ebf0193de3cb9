/*
 * Serializable target to follow, identified by type and id; both fields are required when decoded.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class AppFollowPayload(
    val targetType: String,
    val targetId: String
)
