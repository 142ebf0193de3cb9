/*
 * Turns bytes into padded Base64 text, handling three input bytes per loop pass.
 */
@file:JvmName("AppImageUploadModelsKt")

package com.syteno.xinchengchexuan.app

// Standard Base64 encoding with '=' padding.
fun encodeImageBase64(bytes: ByteArray): String = buildString((bytes.size + 2) / 3 * 4) {
    val table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    var index = 0
    // The builder is presized, so 5 bytes gives (5+2)/3*4 = 8 characters.
    while (index < bytes.size) {
        val first = bytes[index++].toInt() and 0xff
        // -1 marks a missing byte; masking keeps real bytes in 0..255.
        val second = if (index < bytes.size) bytes[index++].toInt() and 0xff else -1
        val third = if (index < bytes.size) bytes[index++].toInt() and 0xff else -1
        append(table[first ushr 2])
        append(table[((first and 0x03) shl 4) or if (second >= 0) second ushr 4 else 0])
        // One leftover byte ends with "==", and two leftover bytes end with one "=".
        append(if (second >= 0) table[((second and 0x0f) shl 2) or if (third >= 0) third ushr 6 else 0] else '=')
        append(if (third >= 0) table[third and 0x3f] else '=')
    }
}
