/*
 * Wraps a per-item content-type function as an index lookup over items.
 */
package com.syteno.xinchengchexuan.screens

internal class PostSearchContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
