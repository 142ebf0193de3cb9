/*
 * Shows a post's image URLs as a three-column grid of square, cropped thumbnails, and opens a
 * full-screen preview dialog for the thumbnail that was tapped. The grid keeps the tapped URL in
 * state; while it is non-null the preview is composed, and dismissing sets it back to null. The
 * preview keeps its scale, offset and measured viewport size in state, and pinch gestures and the
 * zoom buttons both update them. Every change is clamped so the scale stays between 1 and 4 and
 * the image cannot be panned past its scaled edges, and graphicsLayer applies these values when
 * drawing.
 */
package com.syteno.xinchengchexuan.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.ImageLoader
import kotlin.math.roundToInt

@Composable
fun XccxPostImageGrid(
    imageUrls: List<String>,
    imageLoader: ImageLoader,
    maxImages: Int? = null
) {
    // A null maxImages shows every URL, and a negative limit becomes 0; for example, 5 URLs with
    // maxImages 3 leaves 3 visible.
    val visibleUrls = maxImages?.let { imageUrls.take(it.coerceAtLeast(0)) } ?: imageUrls
    // Returning here happens before any state is remembered, so an empty list composes neither the
    // grid nor a preview.
    if (visibleUrls.isEmpty()) return

    // Holds the URL of the tapped thumbnail; null means no preview is open.
    var previewImageUrl by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Splits the list into rows of three; for example, 7 URLs give rows of 3, 3 and 1.
        visibleUrls.chunked(3).forEach { rowUrls ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                rowUrls.forEach { imageUrl ->
                    XccxNetworkImage(
                        imageUrl = imageUrl,
                        imageLoader = imageLoader,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { previewImageUrl = imageUrl },
                        contentScale = ContentScale.Crop,
                        contentDescription = "查看帖子图片大图"
                    )
                }
                // Filler spacers share the row's weight, so a short last row keeps the same cell
                // width as full rows instead of stretching one image across the row.
                repeat(3 - rowUrls.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }

    // The dialog is composed only while a URL is held, and onDismiss clears that URL to close it.
    previewImageUrl?.let { imageUrl ->
        XccxPostImagePreview(
            imageUrl = imageUrl,
            imageLoader = imageLoader,
            onDismiss = { previewImageUrl = null }
        )
    }
}

@Composable
private fun XccxPostImagePreview(
    imageUrl: String,
    imageLoader: ImageLoader,
    onDismiss: () -> Unit
) {
    // These states are keyed on imageUrl, so opening a different image starts again at scale 1
    // with zero offset.
    var previewScale by remember(imageUrl) { mutableFloatStateOf(1f) }
    var previewOffset by remember(imageUrl) { mutableStateOf(Offset.Zero) }
    // The viewport size stays zero until onSizeChanged reports it, and until then the clamp limits
    // are 0, which pins the offset to zero.
    var viewportSize by remember(imageUrl) { mutableStateOf(IntSize.Zero) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.96f))
                .onSizeChanged { viewportSize = it }
                .pointerInput(imageUrl) {
                    // Zoom multiplies the current scale and pan adds to the offset. For example,
                    // scale 2 with a zoom factor of 3 gives 6, which is clamped to 4.
                    detectTransformGestures { _, pan, zoom, _ ->
                        val nextScale = (previewScale * zoom).coerceIn(1f, 4f)
                        previewScale = nextScale
                        // The offset is clamped against the new scale, which was just stored, so
                        // zooming out also pulls the image back inside its tighter bounds.
                        previewOffset = clampImageOffset(
                            offset = previewOffset + pan,
                            scale = nextScale,
                            viewportSize = viewportSize
                        )
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // graphicsLayer scales about the layer's centre by default, which matches the
            // symmetric offset limits in clampImageOffset. Tapping the image itself also closes
            // the dialog.
            XccxNetworkImage(
                imageUrl = imageUrl,
                imageLoader = imageLoader,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = onDismiss)
                    .graphicsLayer {
                        scaleX = previewScale
                        scaleY = previewScale
                        translationX = previewOffset.x
                        translationY = previewOffset.y
                    },
                contentScale = ContentScale.Fit,
                contentDescription = "帖子图片大图"
            )

            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 14.dp, end = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Steps down by 0.5, and updateScale stops it at 1.
                IconButton(
                    onClick = {
                        updateScale(
                            scale = previewScale - 0.5f,
                            getOffset = { previewOffset },
                            setScale = { previewScale = it },
                            setOffset = { previewOffset = it },
                            viewportSize = viewportSize
                        )
                    }
                ) {
                    Icon(Icons.Default.Remove, contentDescription = "缩小帖子图片", tint = Color.White)
                }
                // Steps up by 0.5, and updateScale stops it at 4.
                IconButton(
                    onClick = {
                        updateScale(
                            scale = previewScale + 0.5f,
                            getOffset = { previewOffset },
                            setScale = { previewScale = it },
                            setOffset = { offset -> previewOffset = offset },
                            viewportSize = viewportSize
                        )
                    }
                ) {
                    Icon(Icons.Default.Add, contentDescription = "放大帖子图片", tint = Color.White)
                }
                // Resetting needs no clamp, because scale 1 and a zero offset are always within
                // bounds.
                IconButton(
                    onClick = {
                        previewScale = 1f
                        previewOffset = Offset.Zero
                    }
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = "重置帖子图片大小", tint = Color.White)
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "关闭帖子图片大图", tint = Color.White)
                }
            }

            // Shows the scale as a rounded percentage; for example, 1.5 shows as 150%.
            Text(
                text = "${(previewScale * 100f).roundToInt()}%",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 18.dp),
                color = Color.White.copy(alpha = 0.82f)
            )
        }
    }
}

// Applies the clamped scale, then re-clamps the current offset to the new scale.
private fun updateScale(
    scale: Float,
    getOffset: () -> Offset,
    setScale: (Float) -> Unit,
    setOffset: (Offset) -> Unit,
    viewportSize: IntSize
) {
    val nextScale = scale.coerceIn(1f, 4f)
    setScale(nextScale)
    // getOffset runs after setScale but only reads the offset, and the clamp uses nextScale. For
    // example, with width 1000 and scale going from 3 to 2.5, maxX becomes 750 and an x offset of
    // 900 becomes 750.
    setOffset(clampImageOffset(getOffset(), nextScale, viewportSize))
}

/**
 * At scale s the image overhangs the viewport by size*(s-1), split evenly on both sides, so each
 * axis may move half of that. For example, width 1080 at scale 2 allows x to range from -540 to
 * 540, and scale 1 forces zero. coerceAtLeast keeps the range non-empty for scales below 1,
 * because coerceIn throws when the minimum is greater than the maximum.
 */
private fun clampImageOffset(
    offset: Offset,
    scale: Float,
    viewportSize: IntSize
): Offset {
    val maxX = (viewportSize.width * (scale - 1f) / 2f).coerceAtLeast(0f)
    val maxY = (viewportSize.height * (scale - 1f) / 2f).coerceAtLeast(0f)
    return Offset(
        x = offset.x.coerceIn(-maxX, maxX),
        y = offset.y.coerceIn(-maxY, maxY)
    )
}
