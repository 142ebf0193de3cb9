/*
 * Stand-in for Tencent push (TIMPush), whose real code is native and talks to Tencent's push servers
 * and the phone makers' channels. No push server is rebuilt: registering always succeeds with a
 * registration ID of this install, and a notification click only reaches the listeners when the host
 * delivers one through hostDeliverNotificationClick.
 */
package com.tencent.qcloud.tim.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class TIMPushManager private constructor() {
    private val listeners = CopyOnWriteArrayList<TIMPushListener>()
    private val main = Handler(Looper.getMainLooper())

    /** Non-null while registered; for the host, to tell whether the app can be reached by push. */
    @Volatile var registrationId: String? = null
        private set

    fun addPushListener(listener: TIMPushListener) {
        listeners.addIfAbsent(listener)
    }

    // Answered on the main thread, as the real SDK answers.
    fun registerPush(context: Context, sdkAppId: Int, appKey: String, callback: TIMPushCallback<String>?) {
        val id = registrationId ?: "$sdkAppId-${UUID.randomUUID()}".also { registrationId = it }
        main.post { callback?.onSuccess(id) }
    }

    fun unRegisterPush(callback: TIMPushCallback<Any>?) {
        registrationId = null
        main.post { callback?.onSuccess(null) }
    }

    /** The host's entry point, not part of the SDK: the user tapped a notification carrying [ext]. */
    fun hostDeliverNotificationClick(ext: String?) {
        listeners.forEach { it.onNotificationClicked(ext) }
    }

    /** The host's, not part of the SDK: forget the last process's listeners and registration. */
    fun hostReset() {
        listeners.clear()
        registrationId = null
    }

    companion object {
        private val shared by lazy { TIMPushManager() }

        @JvmStatic fun getInstance(): TIMPushManager = shared
    }
}
