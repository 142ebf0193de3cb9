/*
 * Turns an item-based key function into an index-based one over a fixed list.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

private class ItemKeyAt<T>(
    private val key: (T?) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
