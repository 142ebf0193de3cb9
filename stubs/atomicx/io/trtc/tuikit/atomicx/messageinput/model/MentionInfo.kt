/* Stands in for the TUIKit atomicx mention model (not in the vendored slice): who is mentioned and the text shown. */
package io.trtc.tuikit.atomicx.messageinput.model

data class MentionInfo(val userID: String, val mentionText: String)
