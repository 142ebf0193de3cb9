/* Stands in for the TUIKit atomicx emoji model (not in the vendored slice). */
package io.trtc.tuikit.atomicx.emojipicker.model

/** key is what a message carries, emojiName what a person reads, emojiUrl its picture. */
data class Emoji(val key: String, val emojiName: String, val emojiUrl: String)

data class EmojiGroup(val emojis: List<Emoji>, val emojiGroupIconUrl: String, val isLittleEmoji: Boolean)
