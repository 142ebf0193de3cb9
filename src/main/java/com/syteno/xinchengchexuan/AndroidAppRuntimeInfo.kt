/*
 * Implements the app's runtime-info contract on Android, using one activity and its application
 * context. Drafts, search history and several cache folders are plain files under the app's cache
 * and files directories. Their sizes come from walking each folder, and clearing them is a
 * recursive delete. Notification prompting state lives in private shared preferences. An update
 * package downloads into a resumable partial file tracked by a properties checkpoint and then goes
 * to the installer through a file provider. Listing images are downloaded, watermarked and, for
 * one channel, merged into a poster before sharing; granted URIs and temporary folders are cleaned
 * up later on the main looper.
 */
package com.syteno.xinchengchexuan

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.syteno.xinchengchexuan.app.AppRuntimeInfo
import com.syteno.xinchengchexuan.model.ShareChannel
import com.syteno.xinchengchexuan.model.SharePreparationProgress
import com.syteno.xinchengchexuan.model.SharePreparationStage

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties
import java.util.UUID

import kotlin.math.roundToInt
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * The activity is kept for permission requests and UI-thread posts; file, preference and intent
 * work goes through the application context.
 */
internal class AndroidAppRuntimeInfo(private val activity: AppCompatActivity) : AppRuntimeInfo {
    internal val context: Context = activity.applicationContext
    /**
     * One preferences file holds both the has-been-requested flag and the last prompt timestamp,
     * so both survive restarts together.
     */
    private val notificationPermissionPreferences = context.getSharedPreferences(notificationPermissionPreferencesName, Context.MODE_PRIVATE)

    override val platformCode = "android"

    /**
     * A package with no version name is reported as "0.0.0".
     */
    override val versionName: String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"

    override val versionCode: Long = context.packageManager
        .getPackageInfo(context.packageName, 0)
        .let { packageInfo ->
            val rawVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            expandAndroidVersionCode(rawVersionCode)
        }

    /**
     * image-cache and share-material are counted and cleared together as the image cache.
     */
    private val imageCacheDirectory = File(context.cacheDir, "image-cache")
    private val shareMaterialDirectory = File(context.cacheDir, "share-material")

    override val imageCacheDirectoryPath: String = imageCacheDirectory.absolutePath

    /**
     * Recomputed on every read. The isFile filter drops directory entries, so a missing folder
     * adds nothing.
     */
    override val imageCacheSizeBytes: Long
        get() = sequenceOf(imageCacheDirectory, shareMaterialDirectory)
            .sumOf { directory -> directory.walkTopDown().filter(File::isFile).sumOf(File::length) }

    /**
     * Fresh store objects are built on each read, and the total is the sum of both stores' sizes.
     */
    override val httpCacheSizeBytes: Long
        get() = AndroidRegionCacheStore(context).sizeBytes() + AndroidVehicleAttributeCacheStore(context).sizeBytes()

    /**
     * The draft and avatar folders live under the cache directory, while search history lives
     * under filesDir.
     */
    private val draftDirectory = File(context.cacheDir, "drafts")
    private val avatarPreviewDirectory = File(context.cacheDir, "avatar-preview")
    private val avatarCameraDirectory = File(context.cacheDir, "avatar-camera")
    private val postDraftFile = File(draftDirectory, "post.json")
    private val listingDraftFile = File(draftDirectory, "listing.json")
    private val postSearchHistoryFile = File(context.filesDir, "post-search-history.json")

    /**
     * Covers the same three folders that clearDrafts deletes, so the size drops to 0 after
     * clearing.
     */
    override val draftSizeBytes: Long
        get() = sequenceOf(draftDirectory, avatarPreviewDirectory, avatarCameraDirectory)
            .sumOf { directory -> directory.walkTopDown().filter(File::isFile).sumOf(File::length) }

    /**
     * Returns null when no draft file exists, not an empty string.
     */
    override fun readPostDraft(): String? = postDraftFile.takeIf { it.isFile }?.readText(Charsets.UTF_8)

    override fun writePostDraft(json: String) {
        // mkdirs is needed because clearDrafts removes the whole folder; without it writeText
        // would fail after a clear.
        draftDirectory.mkdirs()
        postDraftFile.writeText(json, Charsets.UTF_8)
    }

    override fun readListingDraft(): String? = listingDraftFile.takeIf { it.isFile }?.readText(Charsets.UTF_8)

    override fun writeListingDraft(json: String) {
        draftDirectory.mkdirs()
        listingDraftFile.writeText(json, Charsets.UTF_8)
    }

    override fun readPostSearchHistory(): String? = postSearchHistoryFile
        .takeIf(File::isFile)
        ?.readText(Charsets.UTF_8)

    override fun writePostSearchHistory(json: String) {
        postSearchHistoryFile.parentFile?.mkdirs()
        postSearchHistoryFile.writeText(json, Charsets.UTF_8)
    }

    /**
     * Only the listing draft is removed; the post draft stays.
     */
    override fun clearListingDraft() {
        listingDraftFile.delete()
    }

    /**
     * The next write recreates the draft folder through mkdirs.
     */
    override fun clearDrafts() {
        draftDirectory.deleteRecursively()
        avatarPreviewDirectory.deleteRecursively()
        avatarCameraDirectory.deleteRecursively()
    }

    override fun clearImageCache() {
        imageCacheDirectory.deleteRecursively()
        shareMaterialDirectory.deleteRecursively()
    }

    override fun clearHttpCache() {
        AndroidRegionCacheStore(context).clear()
        AndroidVehicleAttributeCacheStore(context).clear()
    }

    override suspend fun isNotificationPermissionGranted(): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Switches to the main thread because requestPermissions goes through the activity.
     */
    override suspend fun requestNotificationPermission(): Boolean = withContext(Dispatchers.Main.immediate) {
        // Runtime notification permission exists only from API 33. Below that, or when it is
        // already granted, the method opens the settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val hasPrompted = notificationPermissionPreferences.getBoolean(notificationPermissionRequestedKey, false)
            // Only the first request shows the system dialog. Once the flag is stored, every later
            // call goes to settings instead.
            if (hasPrompted) {
                openNotificationSettings()
            } else {
                // The flag is written before the dialog is requested, so it is set whatever the
                // user answers.
                notificationPermissionPreferences.edit().putBoolean(notificationPermissionRequestedKey, true).apply()
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST_CODE,
                )
            }
        } else {
            // This branch is also taken when the permission is granted but notifications are still
            // off at the app level.
            openNotificationSettings()
        }
        // Reports the state at return time. requestPermissions is asynchronous, so the dialog's
        // answer is not reflected in this value.
        isNotificationPermissionGranted()
    }

    override fun openNotificationSettings() {
        // NEW_TASK is required because the activity is started from the application context.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.runOnUiThread { context.startActivity(intent) }
    }

    /**
     * 0 is the default when nothing is stored, and any non-positive value maps to null.
     */
    override fun readNotificationPermissionPromptAtMillis(): Long? = notificationPermissionPreferences
        .getLong(NOTIFICATION_PERMISSION_PROMPT_AT_KEY, 0)
        .takeIf { it > 0 }

    override fun writeNotificationPermissionPromptAtMillis(timestampMillis: Long) {
        notificationPermissionPreferences.edit()
            .putLong(NOTIFICATION_PERMISSION_PROMPT_AT_KEY, timestampMillis)
            .apply()
    }

    override fun openExternalUrl(url: String) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (exception: ActivityNotFoundException) {
            if (!url.startsWith("market://")) throw exception
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * Any exception thrown below, including the error() calls, comes back as a failed Result
     * instead of propagating.
     */
    override suspend fun downloadAndOpenExternalFile(
        url: String,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): Result<Unit> = runCatching {
        // The fixed file names mean only one update download is tracked at a time; a new URL
        // replaces the old state.
        val downloadDirectory = File(context.cacheDir, "app-update").apply { mkdirs() }
        val target = File(downloadDirectory, "xinchengchexuan-update.apk")
        val partial = File(downloadDirectory, "xinchengchexuan-update.apk.part")
        val checkpoint = File(downloadDirectory, "xinchengchexuan-update.apk.checkpoint")
        withContext(Dispatchers.IO) {
            var checkpointProperties = checkpoint.readUpdateCheckpoint()
            // A checkpoint written for a different URL makes the partial bytes useless, so both
            // are discarded.
            if (checkpointProperties?.getProperty(UPDATE_CHECKPOINT_URL_KEY) != url) {
                partial.delete()
                checkpoint.delete()
                checkpointProperties = null
            }
            // A checkpoint with no partial file is stale and is dropped.
            if (!partial.exists() && checkpointProperties != null) {
                checkpoint.delete()
                checkpointProperties = null
            }
            // With no partial file this is a fresh start, so any completed package from earlier is
            // removed first.
            if (!partial.exists()) target.delete()
            // Allows exactly one restart from zero after a 416; a second 416 falls through to the
            // generic failure.
            var resetInvalidRangeRequest = false
            while (true) {
                // The resume point is the partial file's length. For example, 1048576 bytes on
                // disk sends "Range: bytes=1048576-".
                val existingBytes = if (partial.exists()) partial.length() else 0L
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 60_000
                    requestMethod = "GET"
                    instanceFollowRedirects = true
                    // Identity encoding keeps the transferred bytes equal to file bytes, so Range
                    // offsets and lengths line up with the partial file.
                    setRequestProperty("Accept-Encoding", "identity")
                    if (existingBytes > 0) {
                        // If-Range uses the ETag when one was saved and otherwise Last-Modified.
                        // If the resource changed, the server answers 200 with the full body
                        // instead of 206.
                        setRequestProperty("Range", "bytes=$existingBytes-")
                        (checkpointProperties?.getProperty(UPDATE_CHECKPOINT_ETAG_KEY)
                            ?: checkpointProperties?.getProperty(UPDATE_CHECKPOINT_LAST_MODIFIED_KEY))
                            ?.let { validator -> setRequestProperty("If-Range", validator) }
                    }
                }
                try {
                    connection.connect()
                    val responseCode = connection.responseCode
                    // 416: Range Not Satisfiable
                    if (responseCode == 416 && existingBytes > 0 && !resetInvalidRangeRequest) {
                        partial.delete()
                        checkpoint.delete()
                        resetInvalidRangeRequest = true
                        checkpointProperties = null
                        continue
                    }
                    // HTTP_PARTIAL is 206 and already inside 200..299. Every other non-2xx code
                    // fails with the code in the message.
                    if (responseCode != HttpURLConnection.HTTP_PARTIAL && responseCode !in 200..299) {
                        error("下载安装包失败（$responseCode）")
                    }
                    // Appending happens only for a 206 on a resume. A 200 after a Range request
                    // means a full body, which overwrites the partial file from offset 0.
                    val isPartialContent = responseCode == HttpURLConnection.HTTP_PARTIAL && existingBytes > 0
                    if (isPartialContent) {
                        val startOffset = parseContentRangeStart(connection.getHeaderField("Content-Range"))
                        // A missing or unparseable Content-Range gives null, which also fails this
                        // check.
                        if (startOffset != existingBytes) error("下载安装包断点位置不匹配")
                        val checkpointETag = checkpointProperties?.getProperty(UPDATE_CHECKPOINT_ETAG_KEY)
                        val responseETag = connection.getHeaderField("ETag")
                        // The versions are compared only when both the saved and the response ETag
                        // are present.
                        if (checkpointETag != null && responseETag != null && checkpointETag != responseETag) error("下载安装包版本已变化，请重新下载")
                    }
                    val existingDownloadedBytes = if (isPartialContent) existingBytes else 0L
                    // contentLengthLong is -1 when the server gives no length.
                    var declaredTotalBytes = connection.contentLengthLong
                    if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        val contentRangeTotal = parseContentRangeTotal(connection.getHeaderField("Content-Range"))
                        // For "bytes 1000-4999/5000" the total is 5000. Without a total, a
                        // Content-Length of 4000 plus 1000 resumed bytes also gives 5000.
                        declaredTotalBytes = when {
                            contentRangeTotal > 0 -> contentRangeTotal
                            declaredTotalBytes >= 0 -> existingDownloadedBytes + declaredTotalBytes
                            else -> -1L
                        }
                    }
                    // The checkpoint is rewritten before the body is read, so an interrupted
                    // transfer resumes with this response's validators.
                    checkpointProperties = Properties().apply {
                        setProperty(UPDATE_CHECKPOINT_URL_KEY, url)
                        connection.getHeaderField("ETag")?.let { setProperty(UPDATE_CHECKPOINT_ETAG_KEY, it) }
                        connection.getHeaderField("Last-Modified")?.let {
                            setProperty(UPDATE_CHECKPOINT_LAST_MODIFIED_KEY, it)
                        }
                        if (declaredTotalBytes > 0) setProperty(UPDATE_CHECKPOINT_TOTAL_KEY, declaredTotalBytes.toString())
                    }
                    checkpoint.writeUpdateCheckpoint(checkpointProperties)
                    // The overwrite mode truncates any stale partial bytes when the server sent a
                    // full body.
                    connection.inputStream.use { input ->
                        partial.outputStream(append = isPartialContent).use { output ->
                            val buffer = ByteArray(32768)
                            var downloadedBytes = existingDownloadedBytes
                            onProgress(downloadedBytes, declaredTotalBytes)
                            while (true) {
                                // Cancellation is checked once per 32 KiB chunk. The partial file
                                // and checkpoint stay on disk, so a later call can resume.
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                downloadedBytes += read
                                onProgress(downloadedBytes, declaredTotalBytes)
                            }
                        }
                    }
                    // The check uses the length on disk. When the total is unknown (-1) the check
                    // is skipped, and the download is accepted as is.
                    val downloadedBytes = partial.length()
                    if (declaredTotalBytes > 0 && downloadedBytes != declaredTotalBytes) {
                        error("下载安装包不完整（$downloadedBytes/$declaredTotalBytes）")
                    }
                } finally {
                    connection.disconnect()
                }
                // The loop exits only here, after a complete file has been renamed into place; the
                // checkpoint is deleted so the next call starts clean.
                target.delete()
                if (!partial.renameTo(target)) error("保存安装包失败")
                checkpoint.delete()
                break
            }
        }
        activity.runOnUiThread {
            // The installer gets a content URI from the ".avatar.fileprovider" authority, and the
            // read-grant flag lets it open the package.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.avatar.fileprovider", target)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }

    /**
     * A missing or unreadable checkpoint gives null, which callers treat as having no checkpoint.
     */
    private fun File.readUpdateCheckpoint(): Properties? {
        if (!isFile) return null
        return runCatching {
            Properties().apply { inputStream().use(::load) }
        }.getOrNull()
    }

    private fun File.writeUpdateCheckpoint(checkpoint: Properties) {
        outputStream().use { checkpoint.store(it, null) }
    }

    /**
     * "bytes 1000-4999/5000" gives 1000. A header without "bytes " becomes "" and then null.
     */
    private fun parseContentRangeStart(contentRange: String?): Long? = contentRange
        ?.substringAfter("bytes ", missingDelimiterValue = "")
        ?.substringBefore('-')
        ?.toLongOrNull()

    /**
     * A total of "*", a missing slash or a null header all give -1.
     */
    private fun parseContentRangeTotal(contentRange: String?): Long = contentRange
        ?.substringAfter('/', missingDelimiterValue = "")
        ?.toLongOrNull()
        ?: -1L

    override fun shareText(title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Goes through a chooser with NEW_TASK because it starts from the application context.
        context.startActivity(Intent.createChooser(intent, "发布到其他平台").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun copyText(text: String) {
        // When the service lookup yields null, as? leaves the clipboard null and the copy is
        // skipped silently.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("车源分享文案", text))
    }

    override suspend fun shareMaterial(
        channel: ShareChannel,
        title: String,
        text: String,
        imageUrls: List<String>,
        onProgress: (SharePreparationProgress) -> Unit,
        awaitShareStart: suspend () -> Boolean,
    ) {
        shareNativeImageSet(channel, title, text, imageUrls, onProgress, awaitShareStart)
    }

    /**
     * Runs in order: download every image, watermark each one, build the files to send, then share
     * them as many times as awaitShareStart allows.
     */
    private suspend fun shareNativeImageSet(
        channel: ShareChannel,
        title: String,
        text: String,
        imageUrls: List<String>,
        onProgress: (SharePreparationProgress) -> Unit,
        awaitShareStart: suspend () -> Boolean,
    ) {
        // Each new share wipes whatever is left in the share-material folder before creating its
        // own folders.
        shareMaterialDirectory.deleteRecursively()
        shareMaterialDirectory.mkdirs()
        // Each share has folders of its own, so the delayed cleanup of an earlier share leaves this one's files.
        val shareId = UUID.randomUUID().toString()
        val sourceDirectory = File(shareMaterialDirectory, "raw/$shareId").apply { mkdirs() }
        val outputDirectory = File(shareMaterialDirectory, "watermarked/$shareId").apply { mkdirs() }
        // Blank URLs are skipped, so every progress total uses the filtered count.
        val nonBlankUrls = imageUrls.filter(String::isNotBlank)
        val sourceFiles = mutableListOf<File>()
        val shareFiles = mutableListOf<File>()
        // The set is passed to shareFilesOnMain, so the cleanup below can revoke whatever URIs it
        // collects; being a set, a repeated URI is stored once.
        val grantedUris = linkedSetOf<Uri>()
        try {
            onProgress(SharePreparationProgress(SharePreparationStage.DOWNLOADING, 0, nonBlankUrls.size))
            nonBlankUrls.forEachIndexed { index, imageUrl ->
                currentCoroutineContext().ensureActive()
                // The index keeps the files in order, and the UUID keeps names unique within the
                // folder.
                val source = File(sourceDirectory, "raw_${index}_${UUID.randomUUID()}.img")
                downloadImage(imageUrl, source)
                sourceFiles += source
                onProgress(SharePreparationProgress(SharePreparationStage.DOWNLOADING, index + 1, nonBlankUrls.size))
            }
            onProgress(SharePreparationProgress(SharePreparationStage.WATERMARKING, 0, sourceFiles.size))
            sourceFiles.forEachIndexed { index, source ->
                currentCoroutineContext().ensureActive()
                val target = File(outputDirectory, "share_${index}_${UUID.randomUUID()}.jpg")
                addShareWatermark(source, target)
                shareFiles += target
                onProgress(SharePreparationProgress(SharePreparationStage.WATERMARKING, index + 1, sourceFiles.size))
            }
            onProgress(SharePreparationProgress(SharePreparationStage.PREPARING_MESSAGE, 0, 1))
            // The WECHAT_MOMENTS channel sends one merged poster, which is decoded and drawn on
            // Dispatchers.Default. Every other channel sends each watermarked image.
            val filesToShare = if (channel == ShareChannel.WECHAT_MOMENTS) {
                val momentPoster = File(outputDirectory, "moments_${UUID.randomUUID()}.jpg")
                withContext(Dispatchers.Default) { createThreeColumnSharePoster(shareFiles, momentPoster) }
                listOf(momentPoster)
            } else {
                shareFiles
            }
            onProgress(SharePreparationProgress(SharePreparationStage.PREPARING_MESSAGE, 1, 1))

            // Each true from awaitShareStart re-shares the same prepared files, and false ends the
            // loop normally.
            while (true) {
                if (!awaitShareStart()) break
                currentCoroutineContext().ensureActive()
                // The files are checked again before every share because clearImageCache can
                // delete share-material while the loop waits.
                filesToShare.forEach { file ->
                    if (!file.isFile || file.length() <= 0) error("分享资源已失效，请取消后重新准备")
                }
                try {
                    withContext(Dispatchers.Main.immediate) {
                        shareFilesOnMain(filesToShare, channel, this@AndroidAppRuntimeInfo, title, text, grantedUris)
                    }
                } catch (exception: ActivityNotFoundException) {
                    throw IllegalStateException("未找到可处理当前分享内容的应用，请确认目标应用已安装并更新到最新版本")
                } catch (exception: SecurityException) {
                    throw IllegalStateException("系统无法读取分享图片，请取消后重新准备")
                }
            }
        } finally {
            // After normal completion or failure, cleanup waits 300000 ms so the receiving app can
            // still read the files. After cancellation it runs at once.
            val revocationDelayMillis =
                if (currentCoroutineContext().isActive) SHARE_URI_REVOCATION_DELAY_MILLIS else 0L
            // Posted to the main looper so the cleanup still runs after this coroutine has
            // finished.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    grantedUris.forEach { uri -> context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                    sourceDirectory.deleteRecursively()
                    outputDirectory.deleteRecursively()
                },
                revocationDelayMillis,
            )
        }
    }

    /**
     * No explicit connect: reading responseCode opens the connection. Non-2xx codes fail before
     * anything is written to the target.
     */
    private fun downloadImage(imageUrl: String, target: File) {
        val connection = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = shareNetworkTimeoutMillis
            readTimeout = shareNetworkTimeoutMillis
            requestMethod = "GET"
            instanceFollowRedirects = true
        }
        try {
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) error("图片下载失败，请稍后重试")
            connection.inputStream.use { input -> target.outputStream().use(input::copyTo) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Draws a translucent rounded badge with the label in the bottom-right corner and saves the
     * result as JPEG.
     */
    private fun addShareWatermark(source: File, target: File) {
        val decoded = BitmapFactory.decodeFile(source.absolutePath) ?: error("图片无法处理，请重试")
        try {
            // The copy gives a mutable ARGB_8888 bitmap, which Canvas needs; BitmapFactory results
            // are immutable by default.
            val bitmap = decoded.copy(Bitmap.Config.ARGB_8888, true) ?: error("图片无法处理，请重试")
            val canvas = Canvas(bitmap)
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                // Text size scales with image width and is clamped to 24..72, so tiny and huge
                // images keep a readable label.
                textSize = (bitmap.width * shareWatermarkTextScale).coerceIn(24f, 72f)
                typeface = Typeface.DEFAULT_BOLD
            }
            val margin = textPaint.textSize * 0.45f
            val label = "心橙车选APP"
            val textWidth = textPaint.measureText(label)
            val bottomY = bitmap.height - margin
            val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 0, 0, 0) }
            // With a 40 px text size, margin is 18: the badge is 36 px wider than the text, its
            // right edge sits 7.2 px from the image edge and its bottom 6.3 px from the bottom.
            val badge = RectF(
                bitmap.width - textWidth - margin * 2f,
                bottomY - textPaint.textSize - margin,
                bitmap.width - margin * 0.4f,
                bitmap.height - margin * 0.35f,
            )
            canvas.drawRoundRect(badge, margin, margin, badgePaint)
            // The baseline sits 0.3 margin above bottomY, inside the badge.
            canvas.drawText(label, badge.left + margin, bottomY - margin * 0.3f, textPaint)
            FileOutputStream(target).use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, shareJpegQuality, output)) error("图片处理失败，请重试")
            }
            bitmap.recycle()
        } finally {
            // The decoded source is freed even when copying or compressing fails.
            decoded.recycle()
        }
    }

    /**
     * Lays the images out in rows of sharePosterColumnCount and picks the widest output that stays
     * within maxWidth, the pixel cap and the height cap.
     */
    private fun createThreeColumnSharePoster(sources: List<File>, target: File, maxWidth: Int = sharePosterMaximumWidthPixels) {
        if (sources.isEmpty()) error("没有可合成的车辆图片")
        val posterImages = sources.map { source ->
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode reads sizes without loading pixels; a zero or negative size
            // marks an undecodable file.
            BitmapFactory.decodeFile(source.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("图片无法处理，请重试")
            SharePosterSource(file = source, width = bounds.outWidth, height = bounds.outHeight)
        }

        // The last row can hold fewer images than the column count.
        val rows = posterImages.chunked(sharePosterColumnCount)
        val horizontalGap = sharePosterSeparatorWidthRatio
        // 限制输出图片的总像素数与最大边长。
        val maxOutputPixels = sharePosterMaximumPixelCount
        val maxOutputDimension = sharePosterMaximumHeightPixels.toDouble()
        // This is roughly output height divided by output width: each row adds its tallest image's
        // height/width ratio over the column count, and each gap between rows adds horizontalGap.
        val rowsContentRatio = rows.sumOf { row ->
            row.maxOf { image -> image.height.toDouble() / image.width } * 0.984 / sharePosterColumnCount
        } + (rows.size - 1).coerceAtLeast(0) * horizontalGap
        // Height is about width × ratio, so the area is width² × ratio; solving against the pixel
        // cap gives sqrt(cap / ratio), and solving against the height cap gives cap / ratio.
        val idealWidthByArea = sqrt(maxOutputPixels / rowsContentRatio)
        val idealWidthByHeight = maxOutputDimension / rowsContentRatio
        val outputWidth = minOf(
            maxWidth,
            minOf(idealWidthByArea.toInt(), idealWidthByHeight.toInt()),
        ).coerceAtLeast(1)
        // The gap is a share of the final width, and two gaps are subtracted across the row, so
        // columns fill the rest. For example, outputWidth 1000 with a 6 px gap gives columns of
        // (1000 - 12) / 3 = 329.
        val gap = (outputWidth * horizontalGap).roundToInt().coerceAtLeast(1)
        val columnWidth = ((outputWidth - gap * 2) / sharePosterColumnCount).coerceAtLeast(1)
        // Each row is as tall as its tallest scaled image; shorter images leave white space below
        // them.
        val rowHeights = rows.map { row ->
            row.maxOf { image ->
                (columnWidth * image.height.toDouble() / image.width).roundToInt().coerceAtLeast(1)
            }
        }
        val outputHeight = rowHeights.sum() + (rows.size - 1).coerceAtLeast(0) * gap
        val bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        try {
            Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                var rowTop = 0
                rows.forEachIndexed { rowIndex, row ->
                    row.forEachIndexed { index, source ->
                        val decoded = decodeSharePosterSource(source, columnWidth)
                        try {
                            val scaledCardHeight = (columnWidth * source.height.toDouble() / source.width)
                                .roundToInt()
                                .coerceAtLeast(1)
                            // With columnWidth 329 and gap 6, columns start at x = 0, 335 and 670.
                            val left = index * (columnWidth + gap)
                            // A null source rectangle draws the whole decoded bitmap, scaled to
                            // the column width and the image's own height.
                            drawBitmap(
                                decoded,
                                null,
                                Rect(left, rowTop, left + columnWidth, rowTop + scaledCardHeight),
                                sharePosterBitmapPaint,
                            )
                        } finally {
                            decoded.recycle()
                        }
                    }
                    // Rows advance by the row's tallest height plus one gap, matching
                    // outputHeight.
                    rowTop += rowHeights[rowIndex] + gap
                }
            }
            target.outputStream().use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, sharePosterJpegQuality, output)) error("分享长图生成失败，请重试")
            }
        } finally {
            bitmap.recycle()
        }
    }

    private fun decodeSharePosterSource(source: SharePosterSource, targetWidth: Int): Bitmap {
        // BitmapFactory 只能按 2 的倍数降采样；在仍不小于目标尺寸时继续倍增。
        var sampleSize = 1
        // For width 4000 and target 300, the size doubles to 8 (4000 / 8 = 500 ≥ 300) and stops at
        // 16 (250 < 300). The decode is 500 wide, and drawBitmap scales it down.
        while (source.width / (sampleSize * 2) >= targetWidth) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return BitmapFactory.decodeFile(source.file.absolutePath, options) ?: error("图片无法处理，请重试")
    }

    private companion object {
        /**
         * Request code passed to activity.requestPermissions for the notification permission.
         */
        const val NOTIFICATION_PERMISSION_REQUEST_CODE = 401
        const val NOTIFICATION_PERMISSION_PROMPT_AT_KEY = "last-prompt-at-millis"
        const val UPDATE_CHECKPOINT_URL_KEY = "url"
        const val UPDATE_CHECKPOINT_ETAG_KEY = "etag"
        const val UPDATE_CHECKPOINT_LAST_MODIFIED_KEY = "lastModified"
        const val UPDATE_CHECKPOINT_TOTAL_KEY = "totalBytes"
        /**
         * 5 × 60000 = 300000 ms, or five minutes.
         */
        const val SHARE_URI_REVOCATION_DELAY_MILLIS = 5 * 60_000L
    }
}

/**
 * The standard File.outputStream() has no append option, so this private overload adds one for
 * resuming the partial download.
 */
private fun File.outputStream(append: Boolean): FileOutputStream = FileOutputStream(this, append)
