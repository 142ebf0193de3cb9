/*
 * Receives scan outcomes: the scanned text, a cancellation, or a failure message.
 */
package com.syteno.xinchengchexuan.app

interface SalespersonQrScannerCallback {
    fun onScanned(content: String)

    fun onCanceled()

    fun onFailure(message: String)
}
