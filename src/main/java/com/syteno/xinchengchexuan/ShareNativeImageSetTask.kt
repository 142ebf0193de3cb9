/*
 * Shares prepared image files to a chosen social channel. Each file becomes a FileProvider content
 * URI, and the URIs are wrapped in a single-image or multi-image send intent. When the channel's
 * app is installed, the intent is pinned to that app with explicit read grants. The intent is then
 * launched through a system chooser. Every URI granted to the target app is added to the set the
 * caller passes in.
 */
package com.syteno.xinchengchexuan

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.syteno.xinchengchexuan.model.ShareChannel
import java.io.File
import java.util.LinkedHashSet

/**
 * Holds one share request. The grantedUris set is the caller's own instance, and share adds to it
 * directly.
 */
private class ShareNativeImageSetTask(
    private val preparedFiles: List<File>,
    private val channel: ShareChannel,
    private val owner: AndroidAppRuntimeInfo,
    private val title: String,
    private val text: String,
    private val grantedUris: LinkedHashSet<Uri>,
) {
    fun share() {
        // Each file must lie under a path configured for this FileProvider authority, or
        // getUriForFile throws IllegalArgumentException.
        val uris = preparedFiles.map { file ->
            FileProvider.getUriForFile(
                owner.context,
                "${owner.context.packageName}.avatar.fileprovider",
                file,
            )
        }
        // An empty file list fails with IllegalStateException before any intent is built.
        if (uris.isEmpty()) {
            error("没有可分享的车辆图片")
        }
        // Moments accepts a single image only; other channels get the whole set.
        val intent = if (channel == ShareChannel.WECHAT_MOMENTS) {
            Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, uris.first())
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TITLE, title)
                putExtra(Intent.EXTRA_TEXT, text)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The ClipData mirrors the stream, so the read-grant flag also covers the URI for
                // whichever app the chooser picks.
                clipData = ClipData.newRawUri("车辆分享长图", uris.first())
            }
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "image/*"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TITLE, title)
                putExtra(Intent.EXTRA_TEXT, text)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val clip = ClipData.newRawUri("车辆图片", uris.first())
                // Every URI after the first becomes an extra clip item, so three files give a clip
                // with three items, all covered by the grant flag.
                uris.drop(1).forEach { uri -> clip.addItem(ClipData.Item(uri)) }
                clipData = clip
            }
        }
        val pkg = when (channel) {
            ShareChannel.WECHAT_CONTACTS,
            ShareChannel.WECHAT_MOMENTS,
            -> "com.tencent.mm"

            ShareChannel.DOUYIN_MESSAGES -> douyinPackageName
            ShareChannel.XIAOHONGSHU -> xiaohongshuPackageName
        }
        // Target the app directly only when it is installed; otherwise leave the chooser open.
        if (owner.context.packageManager.getLaunchIntentForPackage(pkg) != null) {
            uris.forEach { uri ->
                owner.context.grantUriPermission(
                    pkg,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
                // Only URIs granted here are recorded. When the target app is not installed, the
                // set is left unchanged.
                grantedUris += uri
            }
            intent.setPackage(pkg)
        }
        val chooserTitle = when (channel) {
            ShareChannel.WECHAT_CONTACTS -> "请选择微信好友或群聊"
            ShareChannel.WECHAT_MOMENTS -> "请选择微信朋友圈"
            ShareChannel.DOUYIN_MESSAGES -> "请选择抖音"
            ShareChannel.XIAOHONGSHU -> "请选择小红书"
        }
        // FLAG_ACTIVITY_NEW_TASK allows the chooser to start even when the context is not an
        // activity.
        owner.context.startActivity(
            Intent.createChooser(
                intent,
                chooserTitle,
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

// Starts an activity, so it runs on the main thread.
internal fun shareFilesOnMain(
    preparedFiles: List<File>,
    channel: ShareChannel,
    owner: AndroidAppRuntimeInfo,
    title: String,
    text: String,
    grantedUris: LinkedHashSet<Uri>,
) = ShareNativeImageSetTask(preparedFiles, channel, owner, title, text, grantedUris).share()
