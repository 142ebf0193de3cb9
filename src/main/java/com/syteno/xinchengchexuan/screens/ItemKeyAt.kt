/*
 * Applies the key function to the item at a given list index.
 */
package com.syteno.xinchengchexuan.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
