package io.trtc.tuikit.atomicx.messagelist

// Default per-item lambda of the lazy list: yields no value for any item.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key lets the lazy list key each item by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
