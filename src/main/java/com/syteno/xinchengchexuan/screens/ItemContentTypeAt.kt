package com.syteno.xinchengchexuan.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Passes the item at p1 to contentType; an out-of-range index throws.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
