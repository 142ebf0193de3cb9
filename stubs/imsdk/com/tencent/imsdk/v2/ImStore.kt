/*
 * Part of the stand-in for the Tencent IM SDK: not an SDK class but the in-process IM cloud that the
 * V2TIM managers and the atomicx core stand-in share. One device is logged in at a time; the
 * other users' sides are kept here too, so a message from A to B lands in B's conversation with one
 * unread, and B sees it on logging in. Callbacks and listener events arrive on the main thread, as
 * the real SDK delivers them.
 *
 * Host entry points (none exists in the SDK): issueUserSig, which the app's backend stand-in uses to
 * sign sessions, as the real backend signs with the app's secret key; registerUser (account import);
 * hostSendText (a peer writing from another device); relationsChanged, after a change of relations or
 * groups made from another device (a friend request arriving); reset (a fresh cloud between tests).
 */
package com.tencent.imsdk.v2

import android.os.Handler
import android.os.Looper
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object ImStore {
    const val ERR_NOT_LOGGED_IN = 6014
    const val ERR_INVALID_PARAMETERS = 6017
    const val ERR_NO_SUCH_USER = 20003
    const val ERR_USER_SIG_EXPIRED = 70001
    const val ERR_USER_SIG_INVALID = 70003

    class User internal constructor(val userID: String) {
        var nickname = ""
            internal set
        var faceUrl = ""
            internal set
    }

    // The IM app's secret key, shared with the backend that signs sessions (a backend stand-in in
    // another process signs with the same key).
    private val secret = (System.getProperty("xccx.im.secretKey") ?: "xccx-im-stand-in-secret-key").toByteArray()
    private val users = HashMap<String, User>()
    // Both sides of a pair share one message list; only the unread counts are per side. A group's
    // members share its list, and count their unread, under its conversation ID ("group_<groupID>").
    private val threads = HashMap<String, MutableList<V2TIMMessage>>()
    private val unread = HashMap<String, HashMap<String, Int>>()
    private var seq = 0L

    @Volatile var loginUserID: String? = null
        private set
    internal val conversationListeners = CopyOnWriteArrayList<V2TIMConversationListener>()
    /** Messages received by the logged-in user, for the other stand-ins built on this store. */
    val messageListeners = CopyOnWriteArrayList<(V2TIMMessage) -> Unit>()
    /** Told of changes to relation chains and groups, as the SDK's friendship and group listeners are. */
    val relationListeners = CopyOnWriteArrayList<() -> Unit>()
    /** Told of group messages that gained a reader, as the SDK's receipt listener tells their sender. */
    val receiptListeners = CopyOnWriteArrayList<(List<V2TIMMessage>) -> Unit>()

    /** A group: members with their role (0 member, 1 admin, 2 owner), mute ends (epoch seconds), join requests. */
    class Group(val groupID: String, var name: String) {
        val members = LinkedHashMap<String, Int>()
        val mutedUntil = HashMap<String, Long>()
        val applicants = LinkedHashSet<String>()
    }

    // Relation chains, per owner: friends, blacklist, and who asked to be the owner's friend.
    val friends = HashMap<String, MutableSet<String>>()
    val blacklist = HashMap<String, MutableSet<String>>()
    val friendApplicants = HashMap<String, MutableSet<String>>()
    val groups = LinkedHashMap<String, Group>()

    @Synchronized fun user(userID: String): User = users.getOrPut(userID) { User(userID) }

    /** The logged-in user's messages whose text holds the keyword, with the peer of each. */
    @Synchronized fun searchMessages(keyword: String): List<Pair<String, V2TIMMessage>> {
        val self = loginUserID ?: return emptyList()
        return threads.values.flatten().filter { it.groupID == null && (it.sender == self || it.receiver == self) && it.textElem?.text?.contains(keyword) == true }
            .map { (if (it.sender == self) it.receiver!! else it.sender!!) to it }
    }

    @Synchronized fun reset() {
        friends.clear(); blacklist.clear(); friendApplicants.clear(); groups.clear()
        users.clear(); threads.clear(); unread.clear()
        loginUserID = null
        conversationListeners.clear(); messageListeners.clear(); relationListeners.clear(); receiptListeners.clear()
    }

    fun issueUserSig(sdkAppId: Long, userID: String, expiresAtEpochSeconds: Long): String =
        "$expiresAtEpochSeconds.${sign(sdkAppId, userID, expiresAtEpochSeconds)}"

    @Synchronized fun registerUser(userID: String, nickname: String = "", faceUrl: String = ""): User =
        users.getOrPut(userID) { User(userID) }.also { it.nickname = nickname; it.faceUrl = faceUrl }

    fun hostSendText(from: String, to: String, text: String): V2TIMMessage =
        V2TIMMessageManager.createTextMessage(text).also { deliver(it, from, to) }

    /** Tells the relation listeners; the stand-in stores call it after their own changes too. */
    fun relationsChanged() = main { relationListeners.forEach { it() } }

    // A valid signature is enough to log in, and creates the account on first use.
    fun login(sdkAppId: Int, userID: String, userSig: String, callback: V2TIMCallback?) {
        val expiry = userSig.substringBefore('.').toLongOrNull()
        val error = when {
            expiry == null || !MessageDigest.isEqual(
                userSig.substringAfter('.').toByteArray(), sign(sdkAppId.toLong(), userID, expiry).toByteArray(),
            ) -> ERR_USER_SIG_INVALID to "userSig invalid"
            expiry < System.currentTimeMillis() / 1000 -> ERR_USER_SIG_EXPIRED to "userSig expired"
            else -> null
        }
        if (error == null) synchronized(this) { users.getOrPut(userID) { User(userID) }; loginUserID = userID }
        answer(callback, error)
    }

    fun logout(callback: V2TIMCallback?) {
        loginUserID = null
        answer(callback, null)
    }

    @Synchronized fun selfProfile(): User? = loginUserID?.let(users::get)

    fun setSelfProfile(nickname: String, faceUrl: String, callback: V2TIMCallback?) {
        val self = synchronized(this) { selfProfile()?.also { it.nickname = nickname; it.faceUrl = faceUrl } }
        answer(callback, if (self == null) ERR_NOT_LOGGED_IN to "not logged in" else null)
    }

    internal fun conversationPage(nextSeq: Long, count: Int, callback: V2TIMValueCallback<V2TIMConversationResult>?) {
        val all = synchronized(this) {
            val self = loginUserID ?: return fail(callback, ERR_NOT_LOGGED_IN, "not logged in")
            unread[self].orEmpty().keys.map { conversation(self, it) }.sortedByDescending { it.lastMessage?.seq }
        }
        val end = minOf(all.size.toLong(), nextSeq + maxOf(count, 1))
        val page = all.subList(minOf(nextSeq, end).toInt(), end.toInt())
        main { callback?.onSuccess(V2TIMConversationResult(page, end, end >= all.size)) }
    }

    internal fun history(peer: String, count: Int, lastMsg: V2TIMMessage?, callback: V2TIMValueCallback<List<V2TIMMessage>>?) {
        val list = synchronized(this) {
            val self = loginUserID ?: return fail(callback, ERR_NOT_LOGGED_IN, "not logged in")
            // One removed from the group keeps its conversation, as the SDK keeps the device's messages: seenBy
            // leaves it what reached it while a member and its own failed sends.
            if (peer.startsWith("group_") && self !in groups[peer.removePrefix("group_")]?.members.orEmpty() && unread[self]?.containsKey(peer) != true) {
                return fail(callback, ERR_INVALID_PARAMETERS, "not a member of $peer")
            }
            threadOf(self, peer).orEmpty().filter { (lastMsg == null || it.seq < lastMsg.seq) && it.seenBy(self) }
                .takeLast(count).reversed()
        }
        main { callback?.onSuccess(list) }
    }

    internal fun markRead(peer: String, callback: V2TIMCallback?) {
        val self = loginUserID ?: return answer(callback, ERR_NOT_LOGGED_IN to "not logged in")
        val changed = synchronized(this) { unread[self]?.takeIf { (it[peer] ?: 0) > 0 }?.put(peer, 0) != null }
        if (changed) announce(self, peer, isNew = false, unreadChanged = true)
        answer(callback, null)
    }

    internal fun send(message: V2TIMMessage, receiver: String?, groupID: String?, callback: V2TIMSendCallback<V2TIMMessage>?): String? {
        val self = loginUserID ?: return null.also { fail(callback, ERR_NOT_LOGGED_IN, "not logged in") }
        val path = message.imageElem?.path
        // A failed message may be sent again, as the SDK resends it.
        if ((groupID == null && receiver.isNullOrBlank()) || (message.msgID != null && message.status != V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL)) {
            return null.also { fail(callback, ERR_INVALID_PARAMETERS, "invalid receiver or message") }
        }
        val error = when {
            groupID != null && synchronized(this) { self !in groups[groupID]?.members.orEmpty() } -> ERR_INVALID_PARAMETERS to "not a member of group $groupID"
            groupID == null && synchronized(this) { receiver !in users } -> ERR_NO_SUCH_USER to "receiver $receiver not registered"
            message.imageElem != null && (path.isNullOrBlank() || !File(path).isFile) -> ERR_INVALID_PARAMETERS to "image file not found"
            else -> null
        }
        if (error != null) {
            // Refused within its conversation (the sender left the group, the image is gone), it stays there on the sender's side.
            if (error.first != ERR_NO_SUCH_USER) keepFailed(message, self, receiver, groupID)
            return null.also { fail(callback, error.first, error.second) }
        }
        // The file itself stands for the uploaded copy, so both sides see the same URL.
        message.imageElem?.imageList = listOfNotNull(path?.let { V2TIMImageElem.V2TIMImage("file://" + File(it).absolutePath) })
        if (groupID != null) deliverToGroup(message, self, groupID) else deliver(message, self, receiver!!)
        main {
            if (message.imageElem != null) callback?.onProgress(100)
            callback?.onSuccess(message)
        }
        return message.msgID
    }

    private fun deliver(message: V2TIMMessage, from: String, to: String) {
        val (senderIsNew, receiverIsNew) = synchronized(this) {
            users.getOrPut(from) { User(from) }
            users.getOrPut(to) { User(to) }
            stamp(message, from)
            message.receiver = to
            threads.getOrPut(pair(from, to)) { mutableListOf() } += message
            val senderIsNew = unread.getOrPut(from) { HashMap() }.putIfAbsent(to, 0) == null
            val byReceiver = unread.getOrPut(to) { HashMap() }
            val receiverIsNew = !byReceiver.containsKey(from)
            byReceiver[from] = (byReceiver[from] ?: 0) + 1
            senderIsNew to receiverIsNew
        }
        announce(from, to, senderIsNew, unreadChanged = false)
        announce(to, from, receiverIsNew, unreadChanged = true)
        if (to == loginUserID) main { messageListeners.forEach { it(message) } }
    }

    // Marked failed, as the SDK keeps it: only the sender sees it, in a conversation that moves up.
    private fun keepFailed(message: V2TIMMessage, from: String, to: String?, groupID: String?) {
        val peer = groupID?.let { "group_$it" } ?: to!!
        val isNew = synchronized(this) {
            stamp(message, from)
            message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL
            message.receiver = to
            message.groupID = groupID
            threads.getOrPut(threadKey(from, peer)) { mutableListOf() } += message
            unread.getOrPut(from) { HashMap() }.putIfAbsent(peer, 0) == null
        }
        announce(from, peer, isNew, unreadChanged = false)
    }

    private fun V2TIMMessage.seenBy(owner: String) = if (status == V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL) sender == owner
        else groupID == null || owner in recipients || owner in groups[groupID]?.members.orEmpty()

    // Called holding the store's lock: the sequence number orders every thread. A failed message sent
    // again leaves its place, to come back at the end.
    private fun stamp(message: V2TIMMessage, from: String) {
        if (message.status == V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL) threads.values.forEach { it.remove(message) }
        message.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC
        message.seq = ++seq
        message.msgID = "$from-${System.currentTimeMillis()}-${message.seq}"
        message.sender = from
        message.timestamp = System.currentTimeMillis() / 1000
    }

    // Every member gets one more unread but the sender, whose conversation only moves up.
    private fun deliverToGroup(message: V2TIMMessage, from: String, groupID: String) {
        val key = "group_$groupID"
        val isNew = synchronized(this) {
            stamp(message, from)
            message.groupID = groupID
            message.recipients += groups[groupID]!!.members.keys
            threads.getOrPut(key) { mutableListOf() } += message
            groups[groupID]!!.members.keys.associateWith { member ->
                val byMember = unread.getOrPut(member) { HashMap() }
                (byMember.put(key, (byMember[key] ?: 0) + if (member == from) 0 else 1) == null)
            }
        }
        isNew.forEach { (member, new) -> announce(member, key, new, unreadChanged = member != from) }
        if (loginUserID != from && loginUserID in isNew) main { messageListeners.forEach { it(message) } }
    }

    /** The logged-in member has read these group messages; those that asked for a receipt count it. */
    internal fun sendReadReceipts(messages: List<V2TIMMessage>, callback: V2TIMCallback?) {
        val self = loginUserID ?: return answer(callback, ERR_NOT_LOGGED_IN to "not logged in")
        val read = synchronized(this) {
            messages.filter { it.needReadReceipt && it.sender != self && self in it.groupID?.let(groups::get)?.members.orEmpty() && it.readers.add(self) }
        }
        // The sender's device is told even while another member is the one logged in here.
        if (read.isNotEmpty()) main { receiptListeners.forEach { it(read) } }
        answer(callback, null)
    }

    /** A group message's read and unread counts among the members other than its sender; null for others. */
    @Synchronized fun readReceipt(message: V2TIMMessage): Pair<Int, Int>? {
        val members = message.groupID?.let(groups::get)?.members?.keys?.takeIf { message.needReadReceipt } ?: return null
        return message.readers.count { it in members } to (members - message.readers - message.sender.orEmpty()).size
    }

    // Only the logged-in user's side has a device to tell.
    private fun announce(owner: String, peer: String, isNew: Boolean, unreadChanged: Boolean) {
        if (owner != loginUserID) return
        val (snapshot, total) = synchronized(this) { conversation(owner, peer) to unread[owner].orEmpty().values.sum().toLong() }
        main {
            conversationListeners.forEach { listener ->
                if (isNew) listener.onNewConversation(mutableListOf(snapshot)) else listener.onConversationChanged(mutableListOf(snapshot))
                if (unreadChanged) listener.onTotalUnreadMessageCountChanged(total)
            }
        }
    }

    private fun conversation(owner: String, peer: String): V2TIMConversation {
        val last = threadOf(owner, peer)?.lastOrNull { it.seenBy(owner) }
        if (peer.startsWith("group_")) {
            return V2TIMConversation(
                V2TIMConversation.V2TIM_GROUP, peer, null, groups[peer.removePrefix("group_")]?.name ?: peer,
                null, unread[owner]?.get(peer) ?: 0, last,
            )
        }
        val user = users[peer]
        return V2TIMConversation(
            V2TIMConversation.V2TIM_C2C, "c2c_$peer", peer, user?.nickname?.ifEmpty { null } ?: peer,
            user?.faceUrl, unread[owner]?.get(peer) ?: 0, last,
        )
    }

    private fun pair(a: String, b: String) = if (a < b) "$a\u0000$b" else "$b\u0000$a"

    private fun threadKey(owner: String, peer: String) = if (peer.startsWith("group_")) peer else pair(owner, peer)

    private fun threadOf(owner: String, peer: String) = threads[threadKey(owner, peer)]

    private fun sign(sdkAppId: Long, userID: String, expiry: Long): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("$sdkAppId\n$userID\n$expiry".toByteArray()))
    }

    private fun answer(callback: V2TIMCallback?, error: Pair<Int, String>?) = main {
        if (error == null) callback?.onSuccess() else callback?.onError(error.first, error.second)
    }

    private fun fail(callback: V2TIMValueCallback<*>?, code: Int, desc: String) = main { callback?.onError(code, desc) }

    private fun main(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
