/*
 * Every scan request fails right away through callback.onFailure, and close does nothing.
 */
package com.syteno.xinchengchexuan.app

internal object UnavailableSalespersonQrScanner : SalespersonQrScanner {
    override fun requestScan(callback: SalespersonQrScannerCallback) {
        callback.onFailure("当前设备暂不支持扫描业务员二维码")
    }

    override fun close() = Unit
}
