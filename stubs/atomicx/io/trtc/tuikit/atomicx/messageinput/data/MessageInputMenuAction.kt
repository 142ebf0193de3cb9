/* Stands in for the TUIKit atomicx message input menu entry (not in the vendored slice). */
package io.trtc.tuikit.atomicx.messageinput.data

import androidx.compose.ui.graphics.vector.ImageVector

class MessageInputMenuAction(val title: String, val icon: ImageVector, val onClick: () -> Unit)
