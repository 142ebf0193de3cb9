/*
 * Gives a row a background that blinks in the theme's warning color while HighlightManager holds a
 * request under the row's key, and a plain background otherwise. Because the shared highlights
 * state is collected, adding or removing a request recomposes each caller. A coroutine steps a
 * phase counter, each phase maps to a target alpha, and that alpha is eased over time.
 */
package io.trtc.tuikit.atomicx.messagelist.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape

import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.messagelist.viewmodels.HighlightManager

import kotlinx.coroutines.delay

/**
 * Highlight Background
 */
@Composable
internal fun Modifier.highlightBackground(
    color: Color,
    highlightKey: String,
    shape: Shape = RectangleShape
): Modifier {
    val highlights = HighlightManager.highlights.collectAsState()

    val request = highlights.value[highlightKey]
    val colors = LocalTheme.current.colors
    if (request != null) {
        val config = request.config
        // Not keyed, so the phase survives recomposition; the effect below restarts only when the
        // request object changes.
        val animationPhase = remember { mutableStateOf(0) }

        /**
         * Trigger the Blink Animation.
         */
        LaunchedEffect(request) {
            // Odd phases are on and even phases are off, each held for flashDuration ms; with
            // flashCount 3 the phases run 1 through 6, then reset to 0.
            for (i in 1..config.flashCount) {
                // Blink
                animationPhase.value = 2 * i - 1
                delay(config.flashDuration)

                // Off
                animationPhase.value = 2 * i
                delay(config.flashDuration)
            }
            animationPhase.value = 0
        }

        /**
         * Get Phase
         */
        val phase = animationPhase.value
        // Phases 1, 3 and 5 give 0.8, phases 2, 4 and 6 give 0.1, and phases above 6 fall to 0.
        val targetAlpha = when {
            phase == 0 -> 0f
            phase in 1..6 step 2 -> 0.8f
            phase in 2..6 step 2 -> 0.1f
            else -> 0f
        }

        val highlightAlpha by animateFloatAsState(
            targetValue = targetAlpha,
            animationSpec = tween(durationMillis = config.flashDuration.toInt()),
            label = "HighlightAlpha"
        )
        // While the eased alpha is above zero, the warning color replaces color, so the row
        // returns to its base color once the fade ends.
        return this.background(
            color = if (highlightAlpha > 0) colors.textColorWarning.copy(alpha = highlightAlpha) else color,
            shape = shape
        )
    } else {
        return this.background(
            color = color,
            shape = shape
        )
    }
}
