/*
 * Turns a span function taking index and item into the scope-and-index lambda a lazy grid expects,
 * looking the item up in items.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ListingIndexedItemSpanAdapter(
    private val span: LazyGridItemSpanScope.(Int, Any) -> GridItemSpan,
    private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed on as the receiver so span can read the grid's line spans.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(index, items[index])
}
