package com.syteno.xinchengchexuan.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.syteno.xinchengchexuan.AndroidWechatLoginCallbackRegistry
import com.syteno.xinchengchexuan.R
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat answers an authorization by starting <package>.wxapi.WXEntryActivity; the SDK reads the
 * answer from the intent and the response goes to the launcher waiting for it. No UI of its own.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        val api = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id), false)
        // handleIntent refuses intents that did not come from WeChat; there is nothing to wait for then.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(request: BaseReq) {
        finish()
    }

    override fun onResp(response: BaseResp) {
        AndroidWechatLoginCallbackRegistry.dispatch(response)
        finish()
    }
}
