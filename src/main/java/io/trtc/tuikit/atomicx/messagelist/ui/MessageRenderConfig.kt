package io.trtc.tuikit.atomicx.messagelist.ui

/**
 * Message Rendering Configuration
 * Controls which default UI elements to display
 */
data class MessageRenderConfig(
    val showMessageMeta: Boolean = true,
    val useDefaultBubble: Boolean = true
)
