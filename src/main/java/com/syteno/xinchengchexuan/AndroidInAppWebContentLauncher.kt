/*
 * Opens a URL in the in-app agreement web view activity, but only when the agreement rules accept
 * it; any other URL is silently ignored.
 */
package com.syteno.xinchengchexuan

import android.content.Context
import android.content.Intent
import com.syteno.xinchengchexuan.app.InAppWebContentLauncher

internal class AndroidInAppWebContentLauncher(
    private val appContext: Context,
) : InAppWebContentLauncher {
    override fun open(url: String) {
        if (!url.toAgreementUri().isTrustedInAppWebUri()) {
            return
        }

        // NEW_TASK is needed because Android requires it when starting an activity from a context
        // that is not an Activity.
        appContext.startActivity(
            Intent(appContext, InAppAgreementWebViewActivity::class.java)
                .putExtra(agreementUrlExtra, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
