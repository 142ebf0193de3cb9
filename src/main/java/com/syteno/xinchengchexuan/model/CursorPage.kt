/*
 * Serializable generic page of items with a next-page cursor, a has-more flag and two time
 * strings.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class CursorPage<T>(
    val items: List<T>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val queryTime: String,
    val serverTime: String
)
