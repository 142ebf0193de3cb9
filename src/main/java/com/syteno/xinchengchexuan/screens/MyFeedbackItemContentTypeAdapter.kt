/*
 * Maps an index to its item's content type by applying contentType to items[index].
 */
package com.syteno.xinchengchexuan.screens

class MyFeedbackItemContentTypeAdapter(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
