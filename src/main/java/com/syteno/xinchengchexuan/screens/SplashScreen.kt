/*
 * Shows a splash screen: on a warm gradient background, a logo fades and grows in above a brand
 * name and tagline, while three dots pulse in turn above a thin accent bar at the bottom.
 * SplashScreen owns one flag that flips once after the first frame, and two animateFloatAsState
 * values follow it to animate the logo. Each SplashProgressDot runs its own infinite transition;
 * splashDotLift turns that phase into a 0..1 lift, which sets the dot's opacity and upward offset.
 * All sizes, timings and colours are private top-level values at the end of the file.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syteno.xinchengchexuan.generated.resources.Res
import com.syteno.xinchengchexuan.generated.resources.logo_transparent
import org.jetbrains.compose.resources.painterResource

@Composable
fun SplashScreen() {
    // Starting false makes the first frame draw the logo at alpha 0 and scale 0.94, so the change
    // to true has something to animate from.
    var logoVisible by remember { mutableStateOf(false) }
    val outEasing = remember { CubicBezierEasing(0.2f, 0.75f, 0.25f, 1f) }
    val logoAlpha by animateFloatAsState(
        targetValue = if (logoVisible) 1f else 0f,
        animationSpec = tween(durationMillis = logoAnimationDurationMillis, easing = outEasing),
        label = "SplashLogoAlpha",
    )
    val logoScale by animateFloatAsState(
        targetValue = if (logoVisible) 1f else 0.94f,
        animationSpec = tween(durationMillis = logoAnimationDurationMillis, easing = outEasing),
        label = "SplashLogoScale",
    )

    // Keyed on Unit, so it runs once when the screen enters composition; recompositions do not
    // restart the 420 ms fade-in.
    LaunchedEffect(Unit) {
        logoVisible = true
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(splashBackgroundGradient),
        contentAlignment = Alignment.Center,
    ) {
        // The logo takes 54% of the available width, capped at 204dp: a 360dp-wide screen gives
        // 194.4dp, and a 400dp screen would give 216dp, so it is capped at 204dp.
        val logoWidth = minOf(maxWidth * logoWidthFraction, logoMaximumWidth)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = brandHorizontalPadding)
                .offset(y = logoVerticalOffset)
                .align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Height follows from the aspect ratio, e.g. 204dp wide gives about 151.2dp tall.
            // Alpha and scale are applied in the graphics layer, so the laid-out size stays fixed
            // and the texts below do not move while the logo grows.
            Image(
                painter = painterResource(Res.drawable.logo_transparent),
                contentDescription = "示例车行 Logo",
                modifier = Modifier
                    .width(logoWidth)
                    .aspectRatio(logoAspectRatio)
                    .graphicsLayer {
                        alpha = logoAlpha
                        scaleX = logoScale
                        scaleY = logoScale
                    },
                contentScale = ContentScale.Fit,
            )

            Text(
                text = "示例车行",
                modifier = Modifier.padding(top = brandNameTopPadding),
                color = splashBrandNameColor,
                fontSize = brandNameFontSize,
                fontWeight = FontWeight.Bold,
                lineHeight = brandNameLineHeight,
            )

            Text(
                text = "让好车遇见懂车的人",
                modifier = Modifier.padding(top = taglineTopPadding),
                color = splashTaglineColor,
                fontSize = taglineFontSize,
                lineHeight = taglineLineHeight,
            )
        }

        // Drawn after the column and pinned to the bottom edge without navigation-bar insets, so
        // it reaches the very bottom of the screen.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(accentBarHeight)
                .background(splashAccentGradient),
        )

        // Unlike the accent bar, the dots clear the navigation bar and then sit a further 38dp
        // above it.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = progressBottomPadding),
            horizontalArrangement = Arrangement.spacedBy(progressDotGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Staggered start offsets of 0, 120 and 240 ms shift each dot's whole repeating cycle,
            // so the pulse travels left to right.
            SplashProgressDot(color = splashProgressFirstColor, delayMillis = 0)
            SplashProgressDot(color = splashProgressSecondColor, delayMillis = progressDotDelayMillis)
            SplashProgressDot(color = splashProgressThirdColor, delayMillis = progressDotDelayMillis * 2)
        }
    }
}

@Composable
private fun SplashProgressDot(color: Color, delayMillis: Int) {
    // Each dot has its own transition; they share only the 1200 ms duration and differ in their
    // start offset.
    val transition = rememberInfiniteTransition(label = "SplashProgressDot")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = progressAnimationDurationMillis,
                easing = LinearEasing,
            ),
            initialStartOffset = StartOffset(delayMillis),
        ),
        label = "SplashProgressDotPhase",
    )
    val lift = splashDotLift(phase)
    // Lift 0 gives the idle alpha 0.35 and lift 1 gives full opacity; at lift 0.5 alpha is 0.35 +
    // 0.65 × 0.5 = 0.675.
    val alpha = progressIdleAlpha + (1f - progressIdleAlpha) * lift
    // Negative so that the dot moves up, by at most 3dp; lift 0.5 gives −1.5dp.
    val translateY = -progressDotLift * lift

    Box(
        modifier = Modifier
            .offset(y = translateY)
            .graphicsLayer { this.alpha = alpha }
            .size(progressDotSize)
            .background(color = color, shape = CircleShape),
    )
}

// Rises to full lift by the peak fraction, falls back by the rest fraction, then stays down.
private fun splashDotLift(progress: Float): Float {
    return when {
        // Over one 1200 ms cycle, the rise takes the first 360 ms, the fall ends at 720 ms, and
        // the dot rests for the last 480 ms. Phase 0.15 maps to 0.5, and the symmetric easing
        // returns 0.5.
        progress <= progressPeakFraction -> progressEasing.transform(progress / progressPeakFraction)
        progress <= progressRestFraction -> {
            // The fall divides by the peak fraction: with 0.3 and 0.6, (progress − 0.3) / 0.3 runs
            // from 0 to 1, so the lift comes back to exactly 0 at 0.6.
            1f - progressEasing.transform((progress - progressPeakFraction) / progressPeakFraction)
        }
        else -> 0f
    }
}

/**
 * Used as width divided by height: the image is laid out this many times wider than it is tall.
 */
private const val logoAspectRatio = 1.3492063f
private const val logoWidthFraction = 0.54f
private const val logoAnimationDurationMillis = 420
private const val progressAnimationDurationMillis = 1200
private const val progressDotDelayMillis = 120
private const val progressIdleAlpha = 0.35f
private const val progressPeakFraction = 0.3f
private const val progressRestFraction = 0.6f
/**
 * Moves the centred brand column up 18dp, so the logo and texts sit a little above the true
 * centre.
 */
private val logoVerticalOffset = (-18).dp

private val logoMaximumWidth = 204.dp
private val brandHorizontalPadding = 36.dp
private val brandNameTopPadding = 4.dp
private val brandNameFontSize = 28.sp
private val brandNameLineHeight = 36.sp
private val taglineTopPadding = 6.dp
private val taglineFontSize = 11.sp
private val taglineLineHeight = 16.sp
/**
 * The control points are mirror images of each other, so the rise and the fall of a dot trace the
 * same curve reversed.
 */
private val progressEasing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
private val progressDotSize = 6.dp
private val progressDotGap = 6.dp
private val progressDotLift = 3.dp
private val progressBottomPadding = 38.dp
private val accentBarHeight = 6.dp

/**
 * Uses the default linearGradient start and end, so the colours blend diagonally from the top-left
 * corner to the bottom-right corner of the box.
 */
private val splashBackgroundGradient = Brush.linearGradient(
    colors = listOf(
        Color(0xFFFFF9F1),
        Color(0xFFFFF0E6),
    ),
)

private val splashAccentGradient = Brush.linearGradient(
    colors = listOf(
        Color(0xFFF4A73D),
        Color(0xFFF08B27),
        Color(0xFFEA5B31),
    ),
)

private val splashBrandNameColor = Color(0xFF261B17)
private val splashTaglineColor = Color(0xFF716A66)
/**
 * The colours of the first, second and third dots, matched to the three SplashProgressDot calls in
 * order.
 */
private val splashProgressFirstColor = Color(0xFFC2410C)
private val splashProgressSecondColor = Color(0xFF2A9D8F)
private val splashProgressThirdColor = Color(0xFFEA5B31)
