/*
 * Shows an image that can be pinch-zoomed between 1x and 3.5x, panned within bounds, and
 * double-tapped through 1.75x, 3.5x and back to 1x with a short animation, while a single tap
 * calls back to the host. Remembered MutableState values hold scale, offset, layout size and
 * gesture flags, and are shared by two pointerInput handlers and the animateToScale helper.
 * graphicsLayer reads scale and offset on each frame, so any writer moves the image at once. The
 * raw pointer loop sees press, move and release; moves are ignored while a double-tap animation
 * runs, and horizontal one-finger drags on an unzoomed image go unconsumed so that another handler
 * can take them.
 */
package io.trtc.tuikit.atomicx.imageviewer.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.toSize
import coil3.compose.AsyncImage
import io.trtc.tuikit.atomicx.imageviewer.utils.ImageUtils
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sqrt

@Composable
fun ZoomableImage(
    modifier: Modifier = Modifier,
    data: Any,
    onTap: () -> Unit = {}
) {
    // The only scale source for graphicsLayer; pinch coercion and the double-tap targets keep it
    // within 1f..maxScale.
    val scale = remember { mutableStateOf(1f) }
    // Translation in pixels, held within plus or minus (size * scale - size) / 2 on each axis, so
    // the scaled box's edge never moves inside the unscaled box; at 1x both bounds are 0.
    val offset = remember { mutableStateOf(Offset.Zero) }
    // True while animateToScale's coroutine runs; Move events are skipped and onTap is suppressed
    // during that time.
    val isAnimating = remember { mutableStateOf(false) }
    // Laid-out size of the AsyncImage, not the bitmap's pixel size; it stays Size.Zero until first
    // layout, so until then pan bounds are zero and animateToScale returns early.
    val imageSize = remember { mutableStateOf(Size.Zero) }
    // These three are only driven by double-tap; they are snapped to the live scale and offset
    // before each run, so an animation starts from wherever a pinch or pan left off.
    val scaleAnimatable = remember { androidx.compose.animation.core.Animatable(1f) }
    val offsetXAnimatable = remember { androidx.compose.animation.core.Animatable(0f) }
    val offsetYAnimatable = remember { androidx.compose.animation.core.Animatable(0f) }
    val maxScale = 3.5f
    val scope = rememberCoroutineScope()
    // Previous pointer position that each pan delta is measured from; a pinch sets it to the
    // two-finger midpoint.
    val lastFocalPoint = remember { mutableStateOf(Offset.Zero) }
    // Where the current touch began, used only to test the pan threshold.
    val touchStartPoint = remember { mutableStateOf(Offset.Zero) }
    val hasStartedPanning = remember { mutableStateOf(false) }
    val isPanningHorizontally = remember { mutableStateOf(false) }
    // Pixel distance on either axis before a drag's direction is locked.
    val panThreshold = 5f
    val midScale = 1.75f
    // Derived from scale with a small tolerance, so 1.04x still counts as unzoomed and horizontal
    // drags still pass through.
    val isZoomed = remember { mutableStateOf(false) }

    // Updated in an effect after a new scale is composed, not inside the gesture loop.
    LaunchedEffect(scale.value) {
        isZoomed.value = scale.value > 1.05f
    }

    // On leaving composition the shared state returns to 1x, centred and not animating.
    DisposableEffect(Unit) {
        onDispose {
            scale.value = 1f
            offset.value = Offset.Zero
            isAnimating.value = false
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        val imageLoader = ImageUtils.getImageLoader()

        // onGloballyPositioned reports the layout size, which graphicsLayer scaling does not
        // change, so imageSize stays the unscaled box.
        AsyncImage(
            model = data,
            contentDescription = "",
            imageLoader = imageLoader,
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    imageSize.value = coordinates.size.toSize()
                }
                .graphicsLayer(
                    scaleX = scale.value,
                    scaleY = scale.value,
                    translationX = offset.value.x,
                    translationY = offset.value.y
                )
                .pointerInput(Unit) {
                    // Runs in its own pointerInput beside the raw loop below, so both see the same
                    // events.
                    detectTapGestures(
                        onDoubleTap = { touchPoint ->
                            val targetScale = when {
                                // Below the middle step the image goes to it, e.g. 1x or 1.4x
                                // becomes 1.75x.
                                scale.value < midScale -> midScale
                                // From 1.75x up to just under 3.5x, such as 2.3x after a pinch,
                                // the target is 3.5x; at 3.5x the else branch returns to 1x.
                                scale.value >= midScale && scale.value < maxScale -> maxScale
                                else -> 1f
                            }

                            animateToScale(
                                minScale = 1f,
                                scope = scope,
                                imageSize = imageSize,
                                scale = scale,
                                offset = offset,
                                scaleAnimatable = scaleAnimatable,
                                offsetXAnimatable = offsetXAnimatable,
                                offsetYAnimatable = offsetYAnimatable,
                                isAnimating = isAnimating,
                                animationDuration = 200,
                                hasStartedPanning = hasStartedPanning,
                                isPanningHorizontally = isPanningHorizontally,
                                touchStartPoint = touchStartPoint,
                                lastFocalPoint = lastFocalPoint,
                                targetScale = targetScale,
                                touchPoint = touchPoint
                            )
                        },
                        onTap = { _ ->
                            if (!isAnimating.value) {
                                // A tap that lands during a double-tap animation does not reach
                                // the host.
                                onTap()
                            }
                            resetGestureState(hasStartedPanning, isPanningHorizontally, touchStartPoint, lastFocalPoint)
                        }
                    )
                }
                .pointerInput(Unit) {
                    // Loops until the pointerInput coroutine is cancelled; awaitPointerEvent
                    // suspends between events.
                    awaitPointerEventScope {
                        var previousPointerCount = 0

                        while (true) {
                            val event = awaitPointerEvent()

                            when (event.type) {
                                PointerEventType.Press -> {
                                    // Each Press, a second finger landing included, restarts the
                                    // gesture from the first listed pointer.
                                    resetGestureState(hasStartedPanning, isPanningHorizontally, touchStartPoint, lastFocalPoint)
                                    touchStartPoint.value = event.changes.first().position
                                    lastFocalPoint.value = touchStartPoint.value
                                    previousPointerCount = 0
                                }
                                PointerEventType.Move -> {
                                    // Skipped events are not consumed, so the pan can't fight the
                                    // running animation.
                                    if (isAnimating.value) continue

                                    val changes = event.changes

                                    when {
                                        changes.size == 1 -> {
                                            val change = changes.first()
                                            val currentPoint = change.position

                                            // Direction is locked once, by the first move past the
                                            // threshold; e.g. a move of (8, 3) sets horizontal, a
                                            // move of (3, 8) vertical.
                                            if (!hasStartedPanning.value) {
                                                val deltaX = currentPoint.x - touchStartPoint.value.x
                                                val deltaY = currentPoint.y - touchStartPoint.value.y
                                                if (abs(deltaX) > panThreshold || abs(deltaY) > panThreshold) {
                                                    hasStartedPanning.value = true
                                                    isPanningHorizontally.value = abs(deltaX) > abs(deltaY)
                                                }
                                            }

                                            // Horizontal drags on an unzoomed image are left unconsumed
                                            if (isPanningHorizontally.value && !isZoomed.value) {
                                                // Before the threshold is crossed
                                                // isPanningHorizontally is still false, so small
                                                // early moves fall to the else branch and pan.
                                                continue
                                            } else {
                                                // Finger motion is tripled, so a 10px drag moves the
                                                // offset 30px; at 1x the bounds are 0 and the offset
                                                // stays at zero.
                                                val delta = (currentPoint - lastFocalPoint.value) * 3f

                                                // Bound example: width 1000 at scale 2 gives 2000,
                                                // so maxOffsetX is (2000 - 1000) / 2 = 500.
                                                val scaledWidth = imageSize.value.width * scale.value
                                                val scaledHeight = imageSize.value.height * scale.value
                                                val maxOffsetX =
                                                    (scaledWidth - imageSize.value.width).coerceAtLeast(0f) / 2f
                                                val maxOffsetY =
                                                    (scaledHeight - imageSize.value.height).coerceAtLeast(0f) / 2f

                                                val newOffsetX = (offset.value.x + delta.x).coerceIn(-maxOffsetX, maxOffsetX)
                                                val newOffsetY = (offset.value.y + delta.y).coerceIn(-maxOffsetY, maxOffsetY)

                                                offset.value = Offset(newOffsetX, newOffsetY)

                                                lastFocalPoint.value = currentPoint
                                                // Consuming marks the move handled for other pointer
                                                // handlers on this node.
                                                change.consume()
                                            }
                                        }
                                        // Any other pointer count, such as three fingers, changes
                                        // nothing.
                                        changes.size == 2 -> {
                                            // Zoom is the ratio of finger spacing now to the
                                            // previous event, e.g. 200px to 300px gives 1.5,
                                            // taking 2x to 3x; from 3x the same pinch gives 4.5,
                                            // coerced to 3.5.
                                            val zoom = calculateZoom(changes)
                                            val centroid = calculateCentroid(changes)

                                            // The offset is only re-clamped below, not shifted
                                            // toward the centroid, so a pinch scales about the
                                            // layer centre.
                                            val newScale = (scale.value * zoom).coerceIn(1f, maxScale)

                                            val scaledWidth = imageSize.value.width * newScale
                                            val scaledHeight = imageSize.value.height * newScale
                                            val maxOffsetX =
                                                (scaledWidth - imageSize.value.width).coerceAtLeast(0f) / 2f
                                            val maxOffsetY =
                                                (scaledHeight - imageSize.value.height).coerceAtLeast(0f) / 2f

                                            scale.value = newScale
                                            // The pan bound shrinks with the scale, so the offset is
                                            // pulled inside it; at 1x the image is centred again.
                                            offset.value = Offset(
                                                offset.value.x.coerceIn(-maxOffsetX, maxOffsetX),
                                                offset.value.y.coerceIn(-maxOffsetY, maxOffsetY)
                                            )

                                            // The centroid is stored as the last focal point; a
                                            // single-finger pan continuing after a pinch measures
                                            // its delta from the finger left down, which the
                                            // other finger's release sets.
                                            lastFocalPoint.value = centroid
                                            // Both changes are consumed so neither finger is also
                                            // handled as a pan or tap.
                                            changes.forEach { it.consume() }
                                        }

                                    }
                                }
                                PointerEventType.Release,
                                PointerEventType.Exit -> {
                                    // When the last finger lifts no pressed change remains, so
                                    // both points stay zero until the next Press.
                                    resetGestureState(hasStartedPanning, isPanningHorizontally, touchStartPoint, lastFocalPoint)
                                    // A finger still down, as after one lifts from a pinch, goes on
                                    // from where it is, as after a press, not from the origin.
                                    event.changes.firstOrNull { it.pressed }?.let {
                                        touchStartPoint.value = it.position
                                        lastFocalPoint.value = it.position
                                    }
                                }
                            }
                        }
                    }
                },
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Clears the direction lock and both points; called on a tap, each press, each release or exit,
 * and after every double-tap animation.
 */
private fun resetGestureState(
    hasStartedPanning: androidx.compose.runtime.MutableState<Boolean>,
    isPanningHorizontally: androidx.compose.runtime.MutableState<Boolean>,
    touchStartPoint: androidx.compose.runtime.MutableState<Offset>,
    lastFocalPoint: androidx.compose.runtime.MutableState<Offset>
) {
    hasStartedPanning.value = false
    isPanningHorizontally.value = false
    touchStartPoint.value = Offset.Zero
    lastFocalPoint.value = Offset.Zero
}

/**
 * Computes the offset that ends the animation, then animates scale and both offset axes in
 * parallel over animationDuration, writing each frame into the shared state. A target equal to
 * minScale recentres; zooming in keeps the tapped point under the finger: offset + p * (1 -
 * ratio), with p the tap relative to the box centre. Example: a 1000x1000 box tapped at (750, 500)
 * gives p = (250, 0); 1x to 1.75x makes x = 250 * (1 - 1.75) = -187.5, inside the bound (1750 -
 * 1000) / 2 = 375. Other cases keep the current offset.
 */
private fun animateToScale(
    minScale: Float,
    scope: kotlinx.coroutines.CoroutineScope,
    imageSize: androidx.compose.runtime.MutableState<Size>,
    scale: androidx.compose.runtime.MutableState<Float>,
    offset: androidx.compose.runtime.MutableState<Offset>,
    scaleAnimatable: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    offsetXAnimatable: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    offsetYAnimatable: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    isAnimating: androidx.compose.runtime.MutableState<Boolean>,
    animationDuration: Int,
    hasStartedPanning: androidx.compose.runtime.MutableState<Boolean>,
    isPanningHorizontally: androidx.compose.runtime.MutableState<Boolean>,
    touchStartPoint: androidx.compose.runtime.MutableState<Offset>,
    lastFocalPoint: androidx.compose.runtime.MutableState<Offset>,
    targetScale: Float,
    touchPoint: Offset? = null
) {
    // Without a measured size the centre and bounds would be meaningless, so nothing animates.
    if (imageSize.value.width <= 0 || imageSize.value.height <= 0) return

    val currentScale = scale.value
    val newOffset = if (targetScale == minScale) {
        Offset.Zero
    } else if (touchPoint != null) {
        val centerX = imageSize.value.width / 2f
        val centerY = imageSize.value.height / 2f
        val touchPointX = touchPoint.x - centerX
        val touchPointY = touchPoint.y - centerY

        val scaleRatio = targetScale / currentScale
        if (targetScale > currentScale) {
            val newOffsetX = offset.value.x + touchPointX * (1 - scaleRatio)
            val newOffsetY = offset.value.y + touchPointY * (1 - scaleRatio)

            val scaledWidth = imageSize.value.width * targetScale
            val scaledHeight = imageSize.value.height * targetScale
            val maxOffsetX = (scaledWidth - imageSize.value.width).coerceAtLeast(0f) / 2f
            val maxOffsetY = (scaledHeight - imageSize.value.height).coerceAtLeast(0f) / 2f

            Offset(
                newOffsetX.coerceIn(-maxOffsetX, maxOffsetX),
                newOffsetY.coerceIn(-maxOffsetY, maxOffsetY)
            )
        } else {
            offset.value
        }
    } else {
        offset.value
    }

    // The job runs in the composable's scope, so it is cancelled when ZoomableImage leaves
    // composition.
    scope.launch {
        isAnimating.value = true

        try {
            // Snapping first makes the animation start from the live values, not from the previous
            // animation's end.
            scaleAnimatable.snapTo(scale.value)
            offsetXAnimatable.snapTo(offset.value.x)
            offsetYAnimatable.snapTo(offset.value.y)

            // Each axis writes only its own component through copy, so the parallel x and y
            // animations don't overwrite each other.
            launch {
                scaleAnimatable.animateTo(
                    targetValue = targetScale,
                    animationSpec = tween(durationMillis = animationDuration),
                    block = {
                        scale.value = value
                    }
                )
            }

            launch {
                offsetXAnimatable.animateTo(
                    targetValue = newOffset.x,
                    animationSpec = tween(durationMillis = animationDuration),
                    block = {
                        offset.value = offset.value.copy(x = value)
                    }
                )
            }

            launch {
                offsetYAnimatable.animateTo(
                    targetValue = newOffset.y,
                    animationSpec = tween(durationMillis = animationDuration),
                    block = {
                        offset.value = offset.value.copy(y = value)
                    }
                )
            }
            // The guard stays up until the three animations end, not only until they start.
            coroutineContext.job.children.forEach { it.join() }
        } finally {
            // finally also runs on cancellation, so the flag can't stay set and block later moves.
            isAnimating.value = false
            resetGestureState(hasStartedPanning, isPanningHorizontally, touchStartPoint, lastFocalPoint)
        }
    }
}

/**
 * Ratio of current to previous spacing of two pointers; a previous spacing of 0 returns 1, so
 * coincident fingers never divide by zero, and any count but two fails require.
 */
private fun calculateZoom(changes: List<PointerInputChange>): Float {
    require(changes.size == 2)
    val distance = (changes[0].position - changes[1].position).getDistance()
    val previousDistance = (changes[0].previousPosition - changes[1].previousPosition).getDistance()
    return if (previousDistance == 0f) 1f else distance / previousDistance
}

/**
 * Midpoint of the two current positions, e.g. (100, 200) and (300, 400) give (200, 300).
 */
private fun calculateCentroid(changes: List<PointerInputChange>): Offset {
    require(changes.size == 2)
    return (changes[0].position + changes[1].position) / 2f
}

private fun Offset.getDistance(): Float = sqrt(x * x + y * y)
