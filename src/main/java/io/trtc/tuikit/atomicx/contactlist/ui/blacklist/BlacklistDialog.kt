/*
 * Shows the blacklist in a full-screen dialog, but only while isVisible is true, and passes
 * dismissal and contact taps from the inner Blacklist back to the caller.
 */
package io.trtc.tuikit.atomicx.contactlist.ui.blacklist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.FullScreenDialog
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo

@Composable
fun BlacklistDialog(
    isVisible: Boolean,
    onDismiss: () -> Unit,
    onContactClick: (ContactInfo) -> Unit,
) {
    val colors = LocalTheme.current.getColors()
    if (isVisible) {
        // Back press calls onDismiss but taps outside do not. Turning off the platform default
        // width and setting decorFitsSystemWindows to false lets the content span the whole
        // screen.
        FullScreenDialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // statusBarsPadding keeps the list below the status bar, which the content would
            // otherwise overlap because it no longer fits system windows.
            Blacklist(
                onDismiss, modifier = Modifier
                    .fillMaxSize()
                    .background(colors.bgColorOperate)
                    .statusBarsPadding(), onContactClick = onContactClick
            )
        }
    }
}
