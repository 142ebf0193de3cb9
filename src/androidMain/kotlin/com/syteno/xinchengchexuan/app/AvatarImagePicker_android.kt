/*
 * Provides the Android implementation of the expected avatar image data reader factory.
 */
package com.syteno.xinchengchexuan.app

actual fun platformAvatarImageDataReader(): AvatarImageDataReader = AndroidAvatarImageDataReader()
