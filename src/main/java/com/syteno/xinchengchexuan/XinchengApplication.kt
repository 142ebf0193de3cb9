/*
 * Handles Tencent push notification clicks for the whole app: the listener added in onCreate
 * passes a non-blank ext to a registered handler, or else stores it and starts the launcher
 * activity with it as an extra. consumePendingNotificationExt returns the stored ext once and
 * clears it.
 */
package com.syteno.xinchengchexuan

import android.app.Application
import android.content.Intent
import android.util.Log
import com.tencent.qcloud.tim.push.TIMPushListener
import com.tencent.qcloud.tim.push.TIMPushManager

class XinchengApplication : Application() {
    private var pendingNotificationExt: String? = null
    private var notificationClickHandler: ((String) -> Unit)? = null

    private val tencentPushListener = object : TIMPushListener {
        override fun onNotificationClicked(ext: String?) {
            // A null or blank ext is dropped. When a handler is set, invoke returns Unit, which is
            // non-null, so the run block executes only when no handler exists.
            ext?.trim()?.takeIf(String::isNotEmpty)?.let { notificationExt ->
                notificationClickHandler?.invoke(notificationExt) ?: run {
                    pendingNotificationExt = notificationExt
                    launchMainActivity(notificationExt)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // 调试工具
        DoraemonDebugKit.install(this)
        TIMPushManager.getInstance().addPushListener(tencentPushListener)
    }

    /** 设置后通知点击交给该处理器，取代默认拉起。 */
    fun setNotificationClickHandler(handler: (String) -> Unit) {
        notificationClickHandler = handler
    }

    fun clearNotificationClickHandler() {
        notificationClickHandler = null
    }

    fun consumePendingNotificationExt(): String? {
        val ext = pendingNotificationExt
        pendingNotificationExt = null
        return ext
    }

    private fun launchMainActivity(notificationExt: String) {
        packageManager.getLaunchIntentForPackage(packageName)
            ?.apply {
                putExtra(MainActivity.NOTIFICATION_EXT_EXTRA, notificationExt)
                // NEW_TASK is required to start an activity from an Application context; CLEAR_TOP
                // with SINGLE_TOP reuses an existing instance instead of stacking a new one.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
            }
            ?.also(::startActivity)
            ?: Log.w(TAG, "Unable to resolve launcher activity for push click")
    }

    private companion object {
        const val TAG = "XinchengApplication"
    }
}
