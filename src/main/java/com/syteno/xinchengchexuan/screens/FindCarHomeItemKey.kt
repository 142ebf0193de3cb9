/*
 * Maps a home list index to its key by applying the key function to that item.
 */
package com.syteno.xinchengchexuan.screens

class FindCarHomeItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key.invoke(item)
    }
}
