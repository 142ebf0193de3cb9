/*
 * Adapts a key function over index and item into a lookup by list index.
 */
package io.trtc.tuikit.atomicx.userpicker

internal class IndexedItemKey<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
