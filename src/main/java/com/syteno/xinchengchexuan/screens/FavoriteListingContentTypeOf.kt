/*
 * Returns the content type of the item at a list index by passing that item to the given function.
 */
package com.syteno.xinchengchexuan.screens

private class FavoriteListingContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
