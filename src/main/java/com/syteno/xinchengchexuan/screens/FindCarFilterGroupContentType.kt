/*
 * Reports a null content type for every filter-group index in the list.
 */
package com.syteno.xinchengchexuan.screens

class FindCarFilterGroupContentType(
    private val items: List<FindCarFilterGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
