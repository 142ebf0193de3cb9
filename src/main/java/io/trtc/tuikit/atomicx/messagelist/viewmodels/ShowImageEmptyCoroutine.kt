/*
 * Declares an invoke operator that does nothing when called.
 */
package io.trtc.tuikit.atomicx.messagelist.viewmodels

internal class ShowImageEmptyCoroutine {
operator fun invoke() {
}
}
