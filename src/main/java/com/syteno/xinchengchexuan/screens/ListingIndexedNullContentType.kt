package com.syteno.xinchengchexuan.screens

/**
 * Index form of a content type that is the same for every item.
 */
class ListingIndexedNullContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    // Reads the item for its bounds check; every item shares the null content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
