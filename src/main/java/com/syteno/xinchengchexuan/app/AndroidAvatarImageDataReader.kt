/*
 * Reads avatar bytes from a local file URI. Any other scheme, a malformed URI, a missing or empty
 * file, or a read error gives null, because runCatching swallows the throw.
 */
package com.syteno.xinchengchexuan.app

import java.io.File
import java.net.URI

internal class AndroidAvatarImageDataReader : AvatarImageDataReader {
    override fun read(localPreviewUrl: String): ByteArray? =
        runCatching {
            val uri = URI(localPreviewUrl)
            if (uri.scheme != "file") throw IllegalArgumentException("avatar preview scheme is invalid")
            File(uri).takeIf { file -> file.isFile && file.length() > 0 }?.readBytes()
        }.getOrNull()
}
