/*
 * Stands in for the TUIKit atomicx voice recorder (not in the vendored slice): hold the microphone to
 * record into the app's cache, release to hand over the file and its length. Recordings shorter than
 * the minimum are dropped (the path given is null); the maximum stops a recording by itself.
 */
package io.trtc.tuikit.atomicx.audiorecorder

import android.media.MediaRecorder
import android.os.SystemClock
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import java.io.File

class AudioRecorderViewConfig(val enableVibration: Boolean, val minDurationMillis: Int, val maxDurationMillis: Int)

@Composable
fun AudioRecorderView(modifier: Modifier, config: AudioRecorderViewConfig, onRecorded: (String?, Int) -> Unit) {
    val context = LocalContext.current
    Icon(
        Icons.Filled.Mic,
        contentDescription = "按住说话",
        tint = LocalTheme.current.colors.textColorLink,
        modifier = modifier.size(24.dp).pointerInput(config) {
            detectTapGestures(onPress = {
                val file = File(context.cacheDir, "audio_${System.currentTimeMillis()}.m4a")
                val recorder = runCatching {
                    @Suppress("DEPRECATION")
                    MediaRecorder().apply {
                        setAudioSource(MediaRecorder.AudioSource.MIC)
                        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        setMaxDuration(config.maxDurationMillis)
                        setOutputFile(file.absolutePath)
                        prepare()
                        start()
                    }
                }.getOrNull() ?: return@detectTapGestures
                val started = SystemClock.elapsedRealtime()
                tryAwaitRelease()
                val duration = (SystemClock.elapsedRealtime() - started).toInt().coerceAtMost(config.maxDurationMillis)
                val saved = runCatching { recorder.stop() }.isSuccess
                recorder.release()
                onRecorded(file.absolutePath.takeIf { saved && duration >= config.minDurationMillis }, duration)
            })
        },
    )
}
