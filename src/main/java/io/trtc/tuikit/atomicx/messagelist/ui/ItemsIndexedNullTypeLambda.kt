package io.trtc.tuikit.atomicx.messagelist.ui

/**
 * Type factory for indexed items when no content type is supplied.
 */
private class ItemsIndexedNullTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes still throw here, while every content type is null.
        items[index]
        return null
    }
}
