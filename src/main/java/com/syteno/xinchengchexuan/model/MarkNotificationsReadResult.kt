/*
 * Holds a single markedCount integer that kotlinx.serialization can encode or decode.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class MarkNotificationsReadResult(
    val markedCount: Int
)
