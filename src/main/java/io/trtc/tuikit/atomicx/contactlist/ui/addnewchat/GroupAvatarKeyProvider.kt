/*
 * Turns a per-URL key callback into an index lookup for the grid; each indexed item must be a
 * String.
 */
package io.trtc.tuikit.atomicx.contactlist.ui.addnewchat

/**
 * 按下标取出头像地址，再交给 key 回调计算 key
 */
internal class GroupAvatarKeyProvider(
    private val key: (String) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        @Suppress("UNCHECKED_CAST")
        return key(items[index] as String)
    }
}
