package com.syteno.xinchengchexuan.screens

// Maps a list index to the key of the item at that index.
class AcquisitionResultsScreenKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The key must be unique across items, or the lazy list throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
