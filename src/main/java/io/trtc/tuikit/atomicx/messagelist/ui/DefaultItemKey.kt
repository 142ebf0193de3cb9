/*
 * Key function that returns null for every item, so no explicit key is given.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
