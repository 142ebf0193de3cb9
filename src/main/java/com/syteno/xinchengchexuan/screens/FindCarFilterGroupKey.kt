/*
 * Keys each filter-group row by calling the key function with its index and group.
 */
package com.syteno.xinchengchexuan.screens

class FindCarFilterGroupKey(
    private val key: Function2<Int, FindCarFilterGroup, Any>,
    private val items: List<FindCarFilterGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
