/*
 * A scanner interface that delivers results through the callback given to requestScan; the
 * permission check defaults to false.
 */
package com.syteno.xinchengchexuan.app

interface SalespersonQrScanner {
    fun hasCameraPermission(): Boolean = false

    fun requestScan(callback: SalespersonQrScannerCallback)

    fun close()
}
