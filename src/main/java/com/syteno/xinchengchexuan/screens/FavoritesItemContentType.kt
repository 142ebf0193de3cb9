/*
 * Turns a per-item content-type function into an index lookup over a fixed list. An index outside
 * the list throws.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.AppFavoriteSummary

private class FavoritesItemContentType(
    private val contentType: (AppFavoriteSummary) -> Any?,
    private val items: List<AppFavoriteSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
