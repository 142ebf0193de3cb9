/*
 * Turns an index-and-item key function into a per-index lookup over a list.
 */
package com.syteno.xinchengchexuan.screens

private class FilterItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
