/*
 * Content-type function that gives every item the same null type.
 */
package com.syteno.xinchengchexuan.screens

internal object CommunityItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
