package com.syteno.xinchengchexuan.app

/**
 * Results arrive only through the callbacks; a picked image is handed over as a local file URI.
 */
interface AvatarImagePicker {
    fun hasCameraPermission(): Boolean = false

    fun requestCamera(callback: AvatarImagePickerCallback)

    fun requestPhotoLibrary(callback: AvatarImagePickerCallback)

    fun requestPhotoLibraryMultiple(callback: AvatarImagePickerMultiCallback) {
        callback.onFailure("当前设备暂不支持从相册选择多张图片")
    }

    fun close()
}

interface AvatarImagePickerCallback {
    fun onPrepared(localPreviewUrl: String)

    fun onFailure(message: String)
}

interface AvatarImagePickerMultiCallback {
    fun onPrepared(localPreviewUrls: List<String>)

    fun onFailure(message: String)
}

/**
 * Reads the bytes behind a local preview URL for upload; null when they can't be read.
 */
interface AvatarImageDataReader {
    fun read(localPreviewUrl: String): ByteArray?
}

expect fun platformAvatarImageDataReader(): AvatarImageDataReader
