/*
 * Maps an index to a key by applying key to items[index].
 */
package com.syteno.xinchengchexuan.screens

class ListingItemKeyAdapter(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
