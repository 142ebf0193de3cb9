/*
 * Returns null for any item, whatever its type or value.
 */
package io.trtc.tuikit.atomicx.chatsetting.ui

object GroupMemberNullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
