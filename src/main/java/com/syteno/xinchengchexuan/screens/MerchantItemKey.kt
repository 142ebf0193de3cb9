/*
 * Maps a list index to the non-null key of that item.
 */
package com.syteno.xinchengchexuan.screens

internal class MerchantItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
