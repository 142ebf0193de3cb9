/*
 * Binds one tab index so invoking it reports that index to onSelectedChanged.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

internal class EmojiTabSelectAction(
    private val onSelectedChanged: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelectedChanged(index)
    }
}
