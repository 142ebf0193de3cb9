/*
 * Abstraction for opening a URL; implementers decide how the content is presented.
 */
package com.syteno.xinchengchexuan.app

interface InAppWebContentLauncher {
    fun open(url: String)
}
