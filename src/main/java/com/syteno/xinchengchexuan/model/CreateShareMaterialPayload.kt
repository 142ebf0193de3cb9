/*
 * Serializable body whose only field is a ShareChannel value.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateShareMaterialPayload(
    val channel: ShareChannel
)
