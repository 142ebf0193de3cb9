/*
 * Maps a home list index to its content type by applying contentType to that item.
 */
package com.syteno.xinchengchexuan.screens

class FindCarHomeContentType(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
