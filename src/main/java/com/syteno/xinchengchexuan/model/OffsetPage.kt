/*
 * Serializable page of items of any type, with hasMore flagging whether more follow.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class OffsetPage<T>(
    val items: List<T>,
    val hasMore: Boolean,
)
