/*
 * Turns a per-item key function into a per-index lookup over a list.
 */
package com.syteno.xinchengchexuan.screens

internal class CommunityItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
