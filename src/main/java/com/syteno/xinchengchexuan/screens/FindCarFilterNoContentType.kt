/*
 * Returns a null content type for every valid list index.
 */
package com.syteno.xinchengchexuan.screens

private class FilterNoContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
