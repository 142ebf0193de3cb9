/*
 * Holds the results of one SearchType, with a flag for more results and a total count.
 */
package io.trtc.tuikit.atomicx.search.viewmodels

import io.trtc.tuikit.atomicxcore.api.search.SearchType

data class SearchCategory(
  val type: SearchType,
  val results: List<Any>,
  val hasMore: Boolean = false,
  val totalCount: Int = 0,
)
