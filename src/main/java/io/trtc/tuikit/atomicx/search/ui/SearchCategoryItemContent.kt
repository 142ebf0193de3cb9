/*
 * Renders one category row by casting the indexed item to SearchCategory and handing it to
 * SearchCategorySection with a show-more callback bound to that category's type.
 */
package io.trtc.tuikit.atomicx.search.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.trtc.tuikit.atomicx.search.viewmodels.SearchCategory
import io.trtc.tuikit.atomicxcore.api.search.SearchType

// Content of one category row in the global search results list.
@Composable
internal fun LazyItemScope.SearchCategoryItemContent(
  items: List<Any>,
  keywords: String,
  onResultClick: (Any?) -> Unit,
  onShowMore: (SearchType) -> Unit,
  index: Int,
) {
  // Throws ClassCastException if the item at this index is not a SearchCategory.
  val category = items[index] as SearchCategory
  // The show-more lambda is remembered per callback and category, so it is rebuilt only when
  // either changes.
  SearchCategorySection(
    keywords = keywords,
    category = category,
    onItemClick = onResultClick,
    onShowMore = remember(onShowMore, category) { { onShowMore(category.type) } },
  )
}
