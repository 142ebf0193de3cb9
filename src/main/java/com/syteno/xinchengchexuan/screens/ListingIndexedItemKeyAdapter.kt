/*
 * Turns an index-and-item key function into an index-only key lambda over items.
 */
package com.syteno.xinchengchexuan.screens

class ListingIndexedItemKeyAdapter(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
