/*
 * Never prepares share material: prepareMaterial ignores its arguments and reports failure to the
 * callback, and startShare and cancelShare do nothing.
 */
package com.syteno.xinchengchexuan.app

internal object UnavailableNativeShareMaterialLauncher : NativeShareMaterialLauncher {
    override fun prepareMaterial(
        title: String,
        description: String,
        imageUrls: List<String>,
        isTimeline: Boolean,
        callback: NativeShareMaterialCallback,
    ) {
        callback.onFailure("系统分享能力尚未安装")
    }

    override fun startShare() = Unit

    override fun cancelShare() = Unit
}
