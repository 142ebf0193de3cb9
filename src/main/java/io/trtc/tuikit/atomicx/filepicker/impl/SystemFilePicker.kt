/*
 * Starts a pick by launching FilePickerBridgeActivity from the application context, passing the
 * request through static companion fields rather than intent extras. Each call overwrites the
 * stored listener and config, so only the latest request stays reachable.
 */
package io.trtc.tuikit.atomicx.filepicker.impl

import android.app.Activity
import android.content.Context
import android.content.Intent

import io.trtc.tuikit.atomicx.basecomponent.utils.ContextProvider
import io.trtc.tuikit.atomicx.filepicker.AbstractFilePicker
import io.trtc.tuikit.atomicx.filepicker.FilePickerConfig
import io.trtc.tuikit.atomicx.filepicker.FilePickerListener

class SystemFilePicker : AbstractFilePicker {

    override fun pickFiles(config: FilePickerConfig, listener: FilePickerListener) {
        // Stored before launching so the request is in place when the activity starts.
        filePickerListener = listener
        filePickerConfig = config

        val appContext: Context = ContextProvider.getAppContext()
        val intent = Intent(appContext, FilePickerBridgeActivity::class.java)
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK makes
        // startActivity throw.
        if (appContext !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        appContext.startActivity(intent)
    }

    companion object {
        // Kept statically so the launched bridge activity can reach the current request
        internal var filePickerListener: FilePickerListener? = null
        internal var filePickerConfig: FilePickerConfig? = null
    }
}
