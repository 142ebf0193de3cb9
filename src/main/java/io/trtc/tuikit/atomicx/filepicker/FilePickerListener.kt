/*
 * Receives a pick's outcome: the chosen file URIs, or a cancellation.
 */
package io.trtc.tuikit.atomicx.filepicker

import android.net.Uri

interface FilePickerListener {
    fun onPicked(result: List<Uri>)
    fun onCanceled()
}
