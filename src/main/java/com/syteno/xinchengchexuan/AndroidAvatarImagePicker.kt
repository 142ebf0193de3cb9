/*
 * Lets the user choose an avatar image with the camera or the system photo picker (one image, or
 * up to 20), then shrinks it and re-encodes it as a JPEG file in the app cache, and hands back
 * that file's URI. On Android versions before 9, it also corrects the orientation. Each request
 * stores its callback in pendingCallback or pendingMultipleCallback. The activity-result launchers
 * pass their results to processSelectedUri(s), which do the work on a single background thread and
 * post the outcome back to the UI thread. An outcome is delivered only if its callback is still
 * the pending one, so a newer request or close() makes older results drop. All launchers are
 * registered in the constructor, so the picker must be built before the activity reaches STARTED.
 */
package com.syteno.xinchengchexuan

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.syteno.xinchengchexuan.app.AvatarImagePicker
import com.syteno.xinchengchexuan.app.AvatarImagePickerCallback
import com.syteno.xinchengchexuan.app.AvatarImagePickerMultiCallback
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

internal class AndroidAvatarImagePicker(
    private val activity: ComponentActivity,
) : AvatarImagePicker {
    /**
     * One worker thread handles images one job at a time, in the order they were submitted;
     * close() shuts it down.
     */
    private val imageExecutor = Executors.newSingleThreadExecutor()
    /**
     * At most one of the two pending callbacks is set at a time, because each begin method clears
     * the other.
     */
    private var pendingCallback: AvatarImagePickerCallback? = null
    private var pendingMultipleCallback: AvatarImagePickerMultiCallback? = null
    /**
     * TakePicture reports only a success flag, so the content URI the camera writes into is kept
     * here and read back in the camera result.
     */
    private var pendingCameraUri: Uri? = null

    /**
     * If permission is granted, the request carries on to the camera with the same pending
     * callback. A denial goes through deliverFailure, which reaches only a single-image callback.
     */
    private val cameraPermissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            launchCamera()
        } else {
            deliverFailure("没有相机权限，无法拍摄图片")
        }
    }

    private val cameraLauncher = activity.registerForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val cameraUri = pendingCameraUri
        if (success && cameraUri != null) {
            processSelectedUri(cameraUri)
        } else {
            deliverFailure("未取得拍摄的图片")
        }
    }

    /**
     * A null URI means the picker was dismissed, and the pending state is cleared without calling
     * the callback.
     */
    private val photoLibraryLauncher = activity.registerForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            processSelectedUri(uri)
        } else {
            clearPendingSelection()
        }
    }

    /**
     * The system picker allows up to 20 images, and an empty list is treated as a cancel.
     */
    private val photoLibraryMultipleLauncher = activity.registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(20),
    ) { selectedUris ->
        if (selectedUris.isNotEmpty()) {
            processSelectedUris(selectedUris)
        } else {
            clearPendingSelection()
        }
    }

    override fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    override fun requestCamera(callback: AvatarImagePickerCallback) {
        // The callback must be stored before launching, because the result handlers read it from
        // pendingCallback.
        beginSelection(callback)
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun requestPhotoLibrary(callback: AvatarImagePickerCallback) {
        beginSelection(callback)
        photoLibraryLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }

    override fun requestPhotoLibraryMultiple(callback: AvatarImagePickerMultiCallback) {
        beginMultipleSelection(callback)
        photoLibraryMultipleLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
        )
    }

    override fun close() {
        pendingCallback = null
        pendingMultipleCallback = null
        pendingCameraUri = null
        imageExecutor.shutdownNow()
    }

    private fun beginSelection(callback: AvatarImagePickerCallback) {
        // A still-pending single callback is told it failed before it is replaced. A pending
        // multiple callback is cleared without being notified.
        pendingCallback?.onFailure("上一次图片选择仍在处理中")
        pendingMultipleCallback = null
        pendingCallback = callback
    }

    private fun beginMultipleSelection(callback: AvatarImagePickerMultiCallback) {
        pendingCallback?.onFailure("上一次图片选择仍在处理中")
        pendingCallback = null
        pendingMultipleCallback = callback
    }

    private fun launchCamera() {
        val cameraDirectory = File(activity.cacheDir, "avatar-camera").also { it.mkdirs() }
        val cameraFile = File(cameraDirectory, "camera-${UUID.randomUUID()}.jpg")
        // The authority is built from the package name. getUriForFile throws if no provider with
        // that authority covers this cache file.
        val providerUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.avatar.fileprovider",
            cameraFile,
        )
        pendingCameraUri = providerUri
        cameraLauncher.launch(providerUri)
    }

    private fun processSelectedUri(selectedUri: Uri) {
        // The callback is captured now so the UI-thread step can compare identity. If nothing is
        // pending, for example after close(), no work is queued.
        val callback = pendingCallback ?: return
        imageExecutor.execute {
            runCatching {
                prepareSelectedUri(selectedUri)
            }.onSuccess { preparedUri ->
                activity.runOnUiThread {
                    // If a newer request or close() replaced the callback while decoding ran, the
                    // result is discarded without calling anyone.
                    if (pendingCallback === callback) {
                        pendingCallback = null
                        pendingCameraUri = null
                        callback.onPrepared(preparedUri)
                    }
                }
            }.onFailure {
                activity.runOnUiThread {
                    if (pendingCallback === callback) {
                        pendingCallback = null
                        pendingCameraUri = null
                        callback.onFailure("图片处理失败，请重新选择")
                    }
                }
            }
        }
    }

    private fun processSelectedUris(selectedUris: List<Uri>) {
        val callback = pendingMultipleCallback ?: return
        imageExecutor.execute {
            runCatching {
                // One image that fails fails the whole batch, and only the generic failure message
                // is delivered.
                selectedUris.map { prepareSelectedUri(it) }
            }.onSuccess { preparedUris ->
                activity.runOnUiThread {
                    if (pendingMultipleCallback === callback) {
                        pendingMultipleCallback = null
                        pendingCameraUri = null
                        callback.onPrepared(preparedUris)
                    }
                }
            }.onFailure {
                activity.runOnUiThread {
                    if (pendingMultipleCallback === callback) {
                        pendingMultipleCallback = null
                        pendingCameraUri = null
                        callback.onFailure("图片处理失败，请重新选择")
                    }
                }
            }
        }
    }

    private fun prepareSelectedUri(selectedUri: Uri): String {
        // A null decode becomes an IllegalStateException, which the runCatching in the callers
        // turns into the generic failure message.
        val decodedBitmap = decodeBitmap(selectedUri)
            ?: error("图片解码失败")
        // ImageDecoder (Android 9 and later) already applies the EXIF orientation; BitmapFactory does not.
        val oriented = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) decodedBitmap else applyExifOrientation(decodedBitmap, selectedUri)
        val resized = resizeBitmap(oriented)
        val jpegBytes = compressJpeg(resized)
        val outputDirectory = File(activity.cacheDir, "avatar-preview").also { it.mkdirs() }
        val outputFile = File(outputDirectory, "avatar-${UUID.randomUUID()}.jpg")
        outputFile.writeBytes(jpegBytes)
        // The returned value is a file: URI string pointing at a new file with a unique name in
        // the avatar-preview cache folder.
        return outputFile.toURI().toString()
    }

    private fun decodeBitmap(uri: Uri): Bitmap? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(activity.contentResolver, uri)
            // Forces a software-backed, immutable bitmap instead of letting the decoder pick its
            // own allocation.
            ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.isMutableRequired = false
            }
        } else {
            // openInputStream can return null, which makes this return null and causes the failure
            // at the caller.
            activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
            }
        }
    }

    private fun applyExifOrientation(bitmap: Bitmap, uri: Uri): Bitmap {
        // Any error or missing stream while reading EXIF falls back to normal orientation, so the
        // image is used as decoded.
        val orientation = runCatching {
            activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                ExifInterface(inputStream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        val matrix = Matrix()
        // Only these five values change the matrix. Any other value, including transpose and
        // transverse, leaves the matrix as identity and returns the bitmap unchanged.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        return if (matrix.isIdentity) {
            bitmap
        } else {
            // For 90 and 270 the result has width and height swapped, and filter=true smooths the
            // resampling.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    }

    private fun resizeBitmap(bitmap: Bitmap): Bitmap {
        // Example: a 4000×3000 image gives scale 1440/4000 = 0.36, so the result is 1440×1080.
        val longEdge = max(bitmap.width, bitmap.height)
        val scale = min(1f, avatarMaximumPixels.toFloat() / longEdge.toFloat())
        // Images whose long edge is already at most 1440 are returned as they are, so the image is
        // never enlarged.
        if (scale >= 1f) {
            return bitmap
        }
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    // Lowers the JPEG quality step by step until the size target or the minimum quality is reached.
    private fun compressJpeg(bitmap: Bitmap): ByteArray {
        // Passes run at quality 94, 90, 86, 82 and 78. After 78 the value drops to 74, which is
        // below the minimum, so there are at most five encodes. The last result is returned even
        // if it is still over the byte target.
        var quality = 94
        var bytes: ByteArray
        do {
            val outputStream = ByteArrayOutputStream()
            val didCompress = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            // A failed encode throws, and the callers turn this into the generic failure message.
            check(didCompress) { "图片压缩失败" }
            bytes = outputStream.toByteArray()
            quality -= 4
        } while (bytes.size > avatarTargetBytes && quality >= avatarMinimumQuality)
        return bytes
    }

    private fun deliverFailure(message: String) {
        // Only the single-image callback is handled here. This path is used by camera permission
        // denial and by a failed or cancelled capture.
        val callback = pendingCallback ?: return
        pendingCallback = null
        pendingCameraUri = null
        callback.onFailure(message)
    }

    /**
     * This is the cancel path: all pending state is dropped and no callback is called.
     */
    private fun clearPendingSelection() {
        pendingCallback = null
        pendingMultipleCallback = null
        pendingCameraUri = null
    }

    private companion object {
        /**
         * This is the byte size above which compressJpeg keeps lowering the quality.
         */
        const val avatarTargetBytes = 1_500_000
        const val avatarMinimumQuality = 78
        /**
         * This is the longest allowed edge, in pixels, after resizeBitmap.
         */
        const val avatarMaximumPixels = 1_440
    }
}
