/* Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2): a message and its text/image parts. */
package com.tencent.imsdk.v2

class V2TIMMessage internal constructor(val textElem: V2TIMTextElem?, val imageElem: V2TIMImageElem?) {
    var msgID: String? = null
        internal set
    var sender: String? = null
        internal set
    /** Seconds, as the SDK gives them. */
    var timestamp: Long = 0
        internal set
    internal var receiver: String? = null
    internal var seq = 0L
    /** Set on a message sent to a group; a one-to-one message has a receiver instead. */
    var groupID: String? = null
        internal set
    /** Set before sending: the group's members are asked to tell when they have read it. */
    var needReadReceipt = false
    /** The members a group text mentions. */
    var groupAtUserList: List<String> = emptyList()
        internal set
    // The group's members it was delivered to; they keep it after leaving.
    internal val recipients = HashSet<String>()
    // The members who have sent a read receipt for it.
    internal val readers = HashSet<String>()
    /** V2TIM_MSG_STATUS_SEND_FAIL for a send the IM refused, which stays on its sender's side. */
    var status = V2TIM_MSG_STATUS_SEND_SUCC
        internal set

    val faceUrl: String? get() = sender?.let { ImStore.user(it).faceUrl }

    /** Relative to whoever is logged in now; a message not yet sent is one's own. */
    val isSelf: Boolean get() = sender == null || sender == ImStore.loginUserID

    companion object {
        const val V2TIM_MSG_STATUS_SEND_SUCC = 2
        const val V2TIM_MSG_STATUS_SEND_FAIL = 3
    }
}

class V2TIMTextElem internal constructor(val text: String?)

class V2TIMImageElem internal constructor(val path: String?) {
    /** Filled in when the image is uploaded, i.e. once the message is sent. */
    var imageList: List<V2TIMImage> = emptyList()
        internal set

    class V2TIMImage internal constructor(val url: String?)
}

class V2TIMOfflinePushInfo
