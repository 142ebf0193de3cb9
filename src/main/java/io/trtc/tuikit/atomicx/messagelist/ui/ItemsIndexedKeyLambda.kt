/*
 * Turns a key function of index and item into one of index alone by reading the item from items.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

/**
 * Key factory for indexed items.
 */
private class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
