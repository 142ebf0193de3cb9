/*
 * Supplies the icon-only controls of an image viewer: zoom out, zoom in, reset size and close.
 * Each control is a parameterless composable lambda, created once in this object and tinted a
 * fixed white whatever the theme.
 */
package com.syteno.xinchengchexuan.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.ZoomIn
import androidx.compose.material.icons.rounded.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsXccxPostImageGrid {

    /**
     * These icons show no visible text, so each one carries a content description that screen
     * readers can announce as the action.
     */
    val ZoomOutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ZoomOut,
            contentDescription = "缩小图片",
            tint = Color.White
        )
    }
    val ZoomInIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ZoomIn,
            contentDescription = "放大图片",
            tint = Color.White
        )
    }
    val RestoreSizeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.RestartAlt,
            contentDescription = "还原图片大小",
            tint = Color.White
        )
    }
    val CloseLargeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "关闭大图",
            tint = Color.White
        )
    }
}
