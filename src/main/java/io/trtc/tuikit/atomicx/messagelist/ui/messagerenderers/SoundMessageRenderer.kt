/*
 * Draws a voice-message bubble in Compose: a play or pause icon, three sound-wave glyphs and a
 * duration label, with the read-receipt indicator pinned to the bottom-end corner. Theme colors,
 * the interaction handler and the shared audio-playing state all come from composition locals, so
 * the bubble recomposes when playback state changes. Taps and long presses on the row go to the
 * handler, and the handler is told once that the message has rendered. While this message plays
 * with a positive position, the label shows elapsed seconds instead of the body's stored duration.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.messagerenderers

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.messagelist.ui.LocalAudioPlayingState
import io.trtc.tuikit.atomicx.messagelist.ui.LocalInteractionHandler
import io.trtc.tuikit.atomicx.messagelist.ui.MessageRenderer
import io.trtc.tuikit.atomicx.messagelist.ui.isMessagePlaying
import io.trtc.tuikit.atomicx.messagelist.ui.widgets.MessageReadReceiptIndicator
import io.trtc.tuikit.atomicx.messagelist.utils.DateTimeUtils
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import kotlin.math.roundToInt

/**
 * Sound Message Renderer
 *
 * Renders voice messages.
 * Sound messages use the message body's sound duration.
 */
internal class SoundMessageRenderer : MessageRenderer {

    @Composable
    override fun Render(message: MessageInfo) {
        val colors = LocalTheme.current.colors
        val interactionHandler = LocalInteractionHandler.current
        val audioPlaying = LocalAudioPlayingState.current.value

        // A null msgID is matched as the empty string; the result chooses both the icon and where
        // the displayed seconds come from.
        val isPlaying = audioPlaying.isMessagePlaying(message.msgID ?: "")

        // Keyed on Unit, the effect runs once when this composable enters composition, not again
        // on each recomposition caused by playback updates.
        LaunchedEffect(Unit) {
            interactionHandler.onRendered()
        }

        // The 6dp bottom padding leaves room for the receipt indicator, which is pushed 4dp
        // downward further below.
        val readReceiptBottomPadding = if (message.needReadReceipt) 6.dp else 0.dp
        Box(
            modifier = Modifier.padding(bottom = readReceiptBottomPadding),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .pointerInput(Unit) {
                        // Only the padded row is the hit area; a tap and a long press each go to
                        // their own handler callback.
                        detectTapGestures(
                            onTap = {
                                interactionHandler.onTap()
                            },
                            onLongPress = { interactionHandler.onLongPress() }
                        )
                    },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Pause is shown only while this message is the one reported as playing.
                val playIcon = if (!isPlaying) Icons.Default.PlayArrow else Icons.Default.Pause

                // Own messages take the anti-primary text color and others the primary one; the
                // same tint goes to the icon, the waves and the label.
                val tintColor = if (!message.isSelf) {
                    colors.textColorPrimary
                } else {
                    colors.textColorAntiPrimary
                }

                Icon(
                    imageVector = playIcon,
                    contentDescription = "",
                    modifier = Modifier.size(18.dp),
                    tint = tintColor
                )

                // The same wave drawable is drawn three times and stays static during playback.
                repeat(3) {
                    Icon(
                        painter = painterResource(R.drawable.message_list_voice_sound_waves),
                        contentDescription = "",
                        modifier = Modifier.height(21.dp),
                        tint = tintColor
                    )
                }

                // Use messageBody.soundDuration (seconds) unless playback progress is available.
                val durationSeconds = message.messageBody?.soundDuration ?: 0
                // playPosition is divided by 1000, so it is read as milliseconds: 2499 gives 2
                // seconds and 2500 gives 3. A position of zero falls back to the stored duration,
                // so a just-started playback still shows the full length.
                val displayDuration = if (isPlaying && audioPlaying.playPosition > 0) {
                    (audioPlaying.playPosition / 1000f).roundToInt()
                } else {
                    durationSeconds
                }
                // The formatter receives whole seconds; a missing message body yields 0.
                val timeText = DateTimeUtils.formatSmartTime(displayDuration)

                Text(
                    text = timeText,
                    color = tintColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.W500,
                    maxLines = 1
                )
            }
            // Placed after the Row inside the Box, so it overlays the bubble's bottom-end corner,
            // shifted 4dp down and 8dp in from the end.
            MessageReadReceiptIndicator(
                message = message,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(y = 4.dp)
                    .padding(end = 8.dp)
            )
        }
    }
}
