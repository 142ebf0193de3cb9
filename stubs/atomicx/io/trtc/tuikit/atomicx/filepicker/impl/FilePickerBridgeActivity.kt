/*
 * Stands in for the TUIKit atomicx file picker's bridge activity (not in the vendored slice): opens
 * the system document picker for the configured types and hands the picked files to the listener
 * SystemFilePicker keeps, then closes.
 */
package io.trtc.tuikit.atomicx.filepicker.impl

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import io.trtc.tuikit.atomicx.filepicker.FilePickerConfig

class FilePickerBridgeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = SystemFilePicker.filePickerConfig ?: FilePickerConfig()
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            val listener = SystemFilePicker.filePickerListener
            if (uris.isEmpty()) listener?.onCanceled() else listener?.onPicked(uris.take(config.maxCount))
            finish()
        }.launch(config.allowedMimeType.ifEmpty { listOf("*/*") }.toTypedArray())
    }
}
