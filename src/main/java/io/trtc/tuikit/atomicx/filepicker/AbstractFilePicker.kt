/*
 * Contract for starting a file pick whose outcome goes to the listener.
 */
package io.trtc.tuikit.atomicx.filepicker

interface AbstractFilePicker {
    fun pickFiles(config: FilePickerConfig, listener: FilePickerListener)
}
