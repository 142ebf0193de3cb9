/*
 * Decides which URLs may open in the in-app agreement viewer and picks their title. A string is
 * parsed to a Uri, and only http or https URLs qualify, and only with an agreement path prefix or
 * the ICP record host.
 */
package com.syteno.xinchengchexuan

import android.net.Uri

private val allowedAgreementSchemes = setOf("http", "https")
private const val agreementPathPrefix = "/initial-agreements/"
internal const val agreementUrlExtra = "com.syteno.xinchengchexuan.extra.AGREEMENT_URL"
private const val icpRecordHost = "beian.miit.gov.cn"

internal fun String.toAgreementUri(): Uri = Uri.parse(this)

internal fun String?.toAgreementTitle(): String {
    // A null string becomes empty, which has no host or path segment and so gets the generic
    // title.
    val uri = this.orEmpty().toAgreementUri()
    if (uri.isIcpRecordUri()) {
        return "ICP备案查询"
    }

    // The title comes from the last path segment; for example, /initial-agreements/privacy-policy
    // gives the privacy-policy title.
    return when (uri.lastPathSegment) {
        "user-agreement" -> "用户协议"
        "privacy-policy" -> "隐私政策"
        "listing-publish-rules" -> "车源发布规则"
        else -> "协议详情"
    }
}

// Only http(s) links to agreement pages or to the ICP record lookup are opened in-app.
internal fun Uri.isTrustedInAppWebUri(): Boolean {
    return scheme in allowedAgreementSchemes &&
        (encodedPath?.startsWith(agreementPathPrefix) == true || isIcpRecordUri())
}

internal fun Uri.isIcpRecordUri(): Boolean {
    // The host comparison ignores case, and any path on this host is accepted.
    return host?.equals(icpRecordHost, ignoreCase = true) == true
}
