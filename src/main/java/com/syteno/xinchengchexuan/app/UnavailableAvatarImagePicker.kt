/*
 * Fails every image request right away: both request methods call onFailure with a message before
 * they return, and close does nothing.
 */
package com.syteno.xinchengchexuan.app

internal object UnavailableAvatarImagePicker : AvatarImagePicker {
    override fun requestCamera(callback: AvatarImagePickerCallback) {
        callback.onFailure("当前设备暂不支持拍摄图片")
    }

    override fun requestPhotoLibrary(callback: AvatarImagePickerCallback) {
        callback.onFailure("当前设备暂不支持从相册选择图片")
    }

    override fun close() = Unit
}
