/*
 * A key function that returns null for any item it receives.
 */
package com.syteno.xinchengchexuan.screens

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
