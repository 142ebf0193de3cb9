/*
 * Ignores its argument and returns null for every item.
 */
package com.syteno.xinchengchexuan.screens

object FindCarHomeNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
