/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.syteno.xinchengchexuan.screens

class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list throws from the list access.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
