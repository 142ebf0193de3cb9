package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.runtime.Composable

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

/**
 * Message Renderer Interface
 * Allows custom rendering of messages
 */
interface MessageRenderer {
    /**
     * Render the message content
     * @param message The message information to render
     */
    @Composable
    fun Render(message: MessageInfo)

    /**
     * Optional: Configure default UI elements
     */
    val renderConfig: MessageRenderConfig get() = MessageRenderConfig()
}
