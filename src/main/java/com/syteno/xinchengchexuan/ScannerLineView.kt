/*
 * Draws an animated scan line that sweeps from top to bottom inside its bounds, with small dots
 * sliding along it. A repeating linear animator moves scanProgress from 0 to 1 every 2.2 seconds
 * and requests a redraw. onDraw turns that progress into a vertical position and builds a
 * lens-shaped path that is thickest in the middle. The animator runs only while the view is
 * attached, and the horizontal gradient is rebuilt whenever the size changes.
 */
package com.syteno.xinchengchexuan

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.abs
import kotlin.ranges.coerceIn

internal class ScannerLineView(context: Context) : View(context) {

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(254, 95, 1)
        style = Paint.Style.FILL
    }
    private val particlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 174, 106)
        style = Paint.Style.FILL
    }
    /**
     * Each value is one dot's starting fraction along the line; six dots in total.
     */
    private val particlePhases = floatArrayOf(0.08f, 0.22f, 0.39f, 0.56f, 0.74f, 0.9f)
    /**
     * Written by the animator on the UI thread and read in onDraw; 0 is the top of the sweep and 1
     * the bottom.
     */
    private var scanProgress = 0f

    private val scanAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2200L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            scanProgress = it.animatedValue as Float
            postInvalidateOnAnimation()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scanAnimator.start()
    }

    override fun onDetachedFromWindow() {
        scanAnimator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // A zero width is skipped, so the paint keeps its solid color until a real size arrives;
        // the gradient fades from alpha 115 at both ends to 245 in the middle.
        if (width > 0) {
            linePaint.shader = LinearGradient(
                0f,
                0f,
                width.toFloat(),
                0f,
                intArrayOf(
                    Color.argb(115, 254, 95, 1),
                    Color.argb(245, 254, 95, 1),
                    Color.argb(115, 254, 95, 1)
                ),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = 16f * resources.displayMetrics.density
        val verticalInset = 14f * resources.displayMetrics.density
        // The line stays verticalInset away from both edges, e.g. at density 1 and height 220
        // progress 0.5 gives 14 + 192 * 0.5 = 110.
        val lineY = verticalInset + (height - verticalInset * 2f) * scanProgress
        val lineThickness = 2.5f * resources.displayMetrics.density
        val lineRadius = 0.7f * resources.displayMetrics.density
        val left = inset
        val right = width - inset
        val centerX = (left + right) / 2f
        val control = 72f * resources.displayMetrics.density
        // The four curves trace the top edge out and the bottom edge back. Each half is lineRadius
        // from the centre line at the ends and lineThickness at the middle, so it is 0.7 dp at the
        // ends and 2.5 dp in the middle. The control offset bends the curves 72 dp inward from
        // each point.
        val path = Path().apply {
            moveTo(left, lineY - lineRadius)
            cubicTo(
                left + control,
                lineY - lineRadius,
                centerX - control,
                lineY - lineThickness,
                centerX,
                lineY - lineThickness
            )
            cubicTo(
                centerX + control,
                lineY - lineThickness,
                right - control,
                lineY - lineRadius,
                right,
                lineY - lineRadius
            )
            cubicTo(
                right - control,
                lineY + lineRadius,
                centerX + control,
                lineY + lineThickness,
                centerX,
                lineY + lineThickness
            )
            cubicTo(
                centerX - control,
                lineY + lineThickness,
                left + control,
                lineY + lineRadius,
                left,
                lineY + lineRadius
            )
            close()
        }
        // Dots move at 0.65 of the sweep speed and wrap with % 1. Alpha falls from 190 at the
        // centre to 66 at the ends, e.g. phase 0.08 at progress 0.5 gives position 0.405, distance
        // 0.19 and alpha 166. Radius cycles 1.1, 1.45 and 1.8 dp by index.
        particlePhases.forEachIndexed { index, phase ->
            val particleProgress = (phase + scanProgress * 0.65f) % 1f
            val x = left + (right - left) * particleProgress
            val distance = abs(particleProgress - 0.5f) * 2f
            val alpha = ((1f - distance * 0.65f) * 190).toInt().coerceIn(32, 190)
            particlePaint.alpha = alpha
            canvas.drawCircle(
                x,
                lineY,
                (1.1f + (index % 3) * 0.35f) * resources.displayMetrics.density,
                particlePaint
            )
        }
        // The path is drawn after the dots, so the line covers them where they overlap.
        canvas.drawPath(path, linePaint)
    }
}
