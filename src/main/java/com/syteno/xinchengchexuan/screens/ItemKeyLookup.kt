/*
 * Turns a per-item key function into a per-index lookup over the list.
 */
package com.syteno.xinchengchexuan.screens

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
