/*
 * Ignores every URL passed to open, so no web content is shown.
 */
package com.syteno.xinchengchexuan.app

internal object UnavailableInAppWebContentLauncher : InAppWebContentLauncher {
    override fun open(url: String) = Unit
}
