/*
 * Resolves the key for the item at an index in items.
 */
package com.syteno.xinchengchexuan.screens

internal class PostSearchItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
