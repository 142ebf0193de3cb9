/*
 * Key function that ignores its argument and always returns null.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

private object MessageActionNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
