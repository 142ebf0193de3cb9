/*
 * Returns null for any item, so all following items share one content type.
 */
package com.syteno.xinchengchexuan.screens

private object FollowingNoContentType : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
