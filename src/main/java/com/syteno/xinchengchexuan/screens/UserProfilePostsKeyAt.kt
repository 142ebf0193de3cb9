/*
 * Maps a list index to the key computed for that element.
 */
package com.syteno.xinchengchexuan.screens

class UserProfilePostsKeyAt(private val key: (Any?) -> Any?, private val list: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(list.get(index))
    }
}
