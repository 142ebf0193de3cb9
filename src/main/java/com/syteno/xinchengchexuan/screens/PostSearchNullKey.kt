/*
 * Key function that ignores its item and always returns null.
 */
package com.syteno.xinchengchexuan.screens

private object PostSearchNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
