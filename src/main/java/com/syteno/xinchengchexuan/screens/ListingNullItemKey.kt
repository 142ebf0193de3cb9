/*
 * Function that gives null for every item passed to it.
 */
package com.syteno.xinchengchexuan.screens

object ListingNullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
