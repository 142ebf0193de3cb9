/*
 * Receives share-material preparation progress as completed/total counts, plus ready, completion,
 * preparing-message and failure signals.
 */
package com.syteno.xinchengchexuan.app

internal interface NativeShareMaterialCallback {
    fun onDownloading(completed: Int, total: Int)

    fun onWatermarking(completed: Int, total: Int)

    fun onReady()

    fun onCompleted()

    fun onPreparingMessage()

    fun onFailure(message: String)
}
