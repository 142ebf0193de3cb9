package io.trtc.tuikit.atomicx.chatsetting.ui

// Default content type for lazy items: none.
private object GroupMemberNoKey : (Any?) -> Nothing? {
    /**
     * Typed Nothing?, so it fits any nullable key or content-type slot.
     */
    override fun invoke(item: Any?): Nothing? = null
}
