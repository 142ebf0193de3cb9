/*
 * Turns a per-item key function into an index lookup over a fixed list. An out-of-range index
 * throws.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.AppFavoriteSummary

private class FavoritesItemKey(
    private val key: (AppFavoriteSummary) -> Any,
    private val items: List<AppFavoriteSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
