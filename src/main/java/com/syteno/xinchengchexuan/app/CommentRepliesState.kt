/*
 * Immutable reply-list state for one comment; its defaults describe a collapsed, empty, idle list
 * with no further pages.
 */
package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.PublicComment

data class CommentRepliesState(
    val items: List<PublicComment> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val isExpanded: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
