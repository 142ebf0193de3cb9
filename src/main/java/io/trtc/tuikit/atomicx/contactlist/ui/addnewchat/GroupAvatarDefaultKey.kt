package io.trtc.tuikit.atomicx.contactlist.ui.addnewchat

/**
 * 默认的 contentType 回调，对任意列表项都返回 null
 */
internal object GroupAvatarDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item, including null, maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
