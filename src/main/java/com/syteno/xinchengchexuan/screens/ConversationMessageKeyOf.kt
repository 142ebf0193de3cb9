/*
 * Returns the key of the item at a list index by passing that item to the given key function.
 */
package com.syteno.xinchengchexuan.screens

private class ConversationMessageKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
