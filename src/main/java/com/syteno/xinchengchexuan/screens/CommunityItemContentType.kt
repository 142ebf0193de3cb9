/*
 * Turns a per-item content-type function into a per-index lookup over a list.
 */
package com.syteno.xinchengchexuan.screens

internal class CommunityItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
