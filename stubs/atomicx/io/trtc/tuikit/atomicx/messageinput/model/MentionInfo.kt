/* Stands in for the TUIKit atomicx mention model (not in the vendored slice): who is mentioned and the text shown. */
package io.trtc.tuikit.atomicx.messageinput.model

data class MentionInfo(val userID: String, val displayName: String) {
    /** What the input shows for the mention: "@name" and a space, so the next words stand apart. */
    val mentionText: String get() = "@$displayName "
}
