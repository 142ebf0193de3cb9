/*
 * Turns an item-based content-type function into an index-based one; the index must lie within
 * items.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

private class ItemContentTypeAt<T>(
    private val contentType: (T?) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
