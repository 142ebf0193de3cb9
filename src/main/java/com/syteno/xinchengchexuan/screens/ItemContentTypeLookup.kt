/*
 * Turns a per-item content-type function into a per-index lookup over the given list.
 */
package com.syteno.xinchengchexuan.screens

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
