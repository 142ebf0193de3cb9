/*
 * Shows an agreement URL, passed in the intent, in a WebView under a native title bar with a back
 * button, and closes at once if the URL fails isTrustedInAppWebUri. onCreate checks the URL, then
 * configures and loads the WebView, and only then builds the layout around it. The WebView is kept
 * in a field so onDestroy can tear it down. JavaScript and DOM storage are enabled only for ICP
 * record URIs.
 */
package com.syteno.xinchengchexuan

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity

class InAppAgreementWebViewActivity : ComponentActivity() {
    private var agreementWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes a string through orEmpty and goes through the same trust check
        // as any other value.
        val agreementUrl = intent.getStringExtra(agreementUrlExtra).orEmpty()
        // Finishing before any view exists means an untrusted URL is never loaded; the return
        // stops the rest of onCreate from running on a finishing activity.
        if (!agreementUrl.toAgreementUri().isTrustedInAppWebUri()) {
            finish()
            return
        }

        // The field lets onDestroy release this WebView; it stays null when onCreate returned
        // early, so onDestroy then skips teardown.
        val webView = WebView(this).also {
            agreementWebView = it
        }
        configureAgreementWebView(webView, agreementUrl)
        setContentView(createAgreementPage(webView, agreementUrl))
    }

    override fun onDestroy() {
        // Stops loading, swaps in a blank page and drops history before detaching children and
        // destroying it; the field is then cleared because a destroyed WebView must not be used
        // again.
        agreementWebView?.let { webView ->
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.removeAllViews()
            webView.destroy()
        }
        agreementWebView = null
        super.onDestroy()
    }

    private fun createAgreementPage(webView: WebView, agreementUrl: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        // Pads the column by the top and bottom system window insets so the bar and page clear the
        // system bars, then passes the insets on unchanged.
        setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
            insets
        }
        addView(
            FrameLayout(this@InAppAgreementWebViewActivity).apply {
                setBackgroundColor(Color.WHITE)
                addView(
                    TextView(this@InAppAgreementWebViewActivity).apply {
                        text = agreementUrl.toAgreementTitle()
                        textSize = 18f
                        setTextColor(Color.rgb(23, 32, 42))
                        gravity = Gravity.CENTER
                    },
                    android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(56)
                    )
                )
                // The back button overlays the left edge of the same FrameLayout, so the title
                // stays centred on the full width.
                addView(
                    ImageButton(this@InAppAgreementWebViewActivity).apply {
                        setImageResource(R.drawable.ic_title_back)
                        setBackgroundColor(Color.TRANSPARENT)
                        contentDescription = "返回"
                        setOnClickListener { this@InAppAgreementWebViewActivity.finish() }
                    },
                    android.widget.FrameLayout.LayoutParams(
                        dp(48),
                        dp(56),
                        Gravity.START or Gravity.CENTER_VERTICAL
                    )
                )
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(56)
            )
        )
        // Height 0 with weight 1 gives the WebView all the height left below the 56 dp bar.
        addView(
            webView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
    }

    /**
     * Converts dp to pixels and truncates; for example 48 at density 1.33 gives 63.84, so 63.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun configureAgreementWebView(webView: WebView, agreementUrl: String) {
        webView.setBackgroundColor(Color.WHITE)
        val agreementUri = agreementUrl.toAgreementUri()
        webView.settings.apply {
            // Every other trusted page loads with script and DOM storage off.
            javaScriptEnabled = agreementUri.isIcpRecordUri()
            domStorageEnabled = agreementUri.isIcpRecordUri()
            allowFileAccess = false
            allowContentAccess = false
            setSupportMultipleWindows(false)
        }
        // Installed before loading, so each link the page follows goes through
        // AgreementWebViewClient's trust check.
        webView.webViewClient = AgreementWebViewClient()
        webView.loadUrl(agreementUrl)
    }
}

/**
 * Links stay inside this page only while they lead to another trusted page; any other link is
 * not followed.
 */
private class AgreementWebViewClient : WebViewClient() {
    /**
     * Returning false lets this WebView load the request; returning true cancels it and opens
     * nothing else.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        !request.url.isTrustedInAppWebUri()
}
