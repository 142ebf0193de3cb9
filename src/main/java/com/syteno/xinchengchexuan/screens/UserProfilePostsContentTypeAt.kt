/*
 * Maps a list index to the content type of that list element.
 */
package com.syteno.xinchengchexuan.screens

class UserProfilePostsContentTypeAt(private val contentType: (Any?) -> Any?, private val list: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(list.get(index))
    }
}
