/*
 * Prepares share material from text and image URLs via a callback; also starts or cancels sharing.
 */
package com.syteno.xinchengchexuan.app

internal interface NativeShareMaterialLauncher {
    fun prepareMaterial(
        title: String,
        description: String,
        imageUrls: List<String>,
        isTimeline: Boolean,
        callback: NativeShareMaterialCallback
    )

    fun startShare()

    fun cancelShare()
}
