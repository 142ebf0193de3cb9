/*
 * Runs a WeChat OAuth sign-in through the open SDK. requestAuthorization creates and registers the
 * API on first use, stores the callback and a random state, and sends an auth request. The
 * response comes back through the callback registry, which this instance joins at construction.
 * handleResponse checks the state and maps the error code to one outcome. Every outcome goes
 * through clearPendingCallback, so each request is answered at most once. close() detaches the
 * instance and makes later requests fail.
 */
package com.syteno.xinchengchexuan

import android.content.Context
import android.util.Base64
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.syteno.xinchengchexuan.app.WechatAuthorizationCallback
import com.syteno.xinchengchexuan.app.WechatAuthorizationResult
import com.syteno.xinchengchexuan.app.WechatLoginLauncher
import java.security.SecureRandom

class AndroidWechatLoginLauncher(
    context: Context,
) : WechatLoginLauncher {
    private val appContext = context.applicationContext
    private val appId = appContext.getString(R.string.wechat_app_id)
    private var api: IWXAPI? = null
    private var pendingCallback: WechatAuthorizationCallback? = null
    private var pendingState: String? = null
    private var closed = false

    init {
        AndroidWechatLoginCallbackRegistry.attach(this)
    }

    override fun requestAuthorization(callback: WechatAuthorizationCallback) {
        if (closed) {
            callback.onFailure("微信登录已关闭，请重新进入登录页")
            return
        }

        // The API is built once and then reused. close() sets it to null, and the closed flag
        // stops it from being rebuilt.
        val wxApi = api ?: WXAPIFactory.createWXAPI(appContext, appId, true).also { wxApi ->
            wxApi.registerApp(appId)
            api = wxApi
        }
        if (!wxApi.isWXAppInstalled) {
            callback.onFailure("未检测到微信，请安装或更新微信后重试")
            return
        }
        if (pendingCallback != null) {
            callback.onFailure("微信授权正在进行中，请完成或取消后重试")
            return
        }

        // The callback and state are stored before sendReq, so a response that arrives at any
        // point afterwards can be matched.
        val state = createRequestState()
        pendingCallback = callback
        pendingState = state

        val request = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        }
        // A false return clears the pending state at once, so a new request can start.
        if (!wxApi.sendReq(request)) {
            completeFailure("无法打开微信授权，请稍后重试")
        }
    }

    internal fun handleResponse(response: BaseResp) {
        // Responses of other types, or those arriving while no request is waiting, are ignored
        // rather than reported as failures.
        if (response !is SendAuth.Resp || pendingState == null) return
        if (response.state != pendingState) {
            completeFailure("微信授权校验失败，请重新登录")
            return
        }

        when (response.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                val code = response.code?.trim().orEmpty()
                if (code.isBlank()) {
                    completeFailure("微信未返回授权信息，请重试")
                } else {
                    clearPendingCallback()?.onAuthorized(WechatAuthorizationResult(code))
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> completeFailure("已取消微信授权")
            BaseResp.ErrCode.ERR_AUTH_DENIED -> completeFailure("微信授权被拒绝")
            else -> completeFailure("微信授权失败，请稍后重试")
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        pendingCallback = null
        pendingState = null
        AndroidWechatLoginCallbackRegistry.detach(this)
        api?.detach()
        api = null
    }

    private fun createRequestState(): String {
        // 32 random bytes, encoded URL-safe with no padding or line breaks, give a 43-character
        // state string.
        val bytes = ByteArray(requestStateBytes)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    private fun completeFailure(message: String) {
        clearPendingCallback()?.onFailure(message)
    }

    private fun clearPendingCallback(): WechatAuthorizationCallback? {
        val callback = pendingCallback
        pendingCallback = null
        pendingState = null
        return callback
    }

    private companion object {
        const val requestStateBytes = 32
    }
}
