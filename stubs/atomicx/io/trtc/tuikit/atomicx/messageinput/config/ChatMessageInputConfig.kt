/*
 * Stands in for the TUIKit atomicx message input configuration (not in the vendored slice). The
 * defaults fit this build's IM, which carries text and images: the more menu (images) and mentions
 * are on, the voice recorder and the camera off.
 */
package io.trtc.tuikit.atomicx.messageinput.config

interface MessageInputConfigProtocol {
    val isShowMore: Boolean
    val enableMention: Boolean
    val isShowAudioRecorder: Boolean
    val isShowPhotoTaker: Boolean
}

data class ChatMessageInputConfig(
    override val isShowMore: Boolean = true,
    override val enableMention: Boolean = true,
    override val isShowAudioRecorder: Boolean = false,
    override val isShowPhotoTaker: Boolean = false,
) : MessageInputConfigProtocol
