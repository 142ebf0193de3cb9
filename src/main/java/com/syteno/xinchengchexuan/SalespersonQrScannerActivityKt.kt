/*
 * Provides the frame conversion the scanner's analyzer uses, copying the three camera planes into
 * one NV21 byte array that ZXing reads as a planar luminance source.
 */
@file:JvmName("SalespersonQrScannerActivityKt")

package com.syteno.xinchengchexuan

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy

/**
 * 把 YUV_420_888 相机帧按行列步长拷贝成 NV21（Y 平面后接交错的 V/U）。
 */
@androidx.annotation.OptIn(ExperimentalGetImage::class)
internal fun ImageProxy.toNv21(): ByteArray {
    val planes = image?.planes ?: error("相机帧没有图像平面")
    require(planes.size == 3) { "相机帧格式不支持" }
    // Y bytes plus one V and one U byte for each 2x2 block, rounding odd sides up; e.g. a 5x3
    // frame gives 15 + 2*3*2 = 27 bytes.
    val output = ByteArray(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2))
    val yPlane = planes[0]
    val uPlane = planes[1]
    val vPlane = planes[2]
    var index = 0

    for (row in 0 until height) {
        // Absolute reads offset from the buffer position; rowStride skips row padding and
        // pixelStride handles interleaved chroma planes.
        val rowStart = yPlane.buffer.position() + row * yPlane.rowStride
        for (column in 0 until width) {
            output[index] = yPlane.buffer.get(rowStart + column * yPlane.pixelStride)
            index += 1
        }
    }

    val chromaHeight = (height + 1) / 2
    val chromaWidth = (width + 1) / 2
    for (row in 0 until chromaHeight) {
        val uStart = uPlane.buffer.position() + row * uPlane.rowStride
        val vStart = vPlane.buffer.position() + row * vPlane.rowStride
        for (column in 0 until chromaWidth) {
            // V before U is the NV21 order.
            output[index++] = vPlane.buffer.get(vStart + column * vPlane.pixelStride)
            output[index++] = uPlane.buffer.get(uStart + column * uPlane.pixelStride)
        }
    }

    return output
}
