/*
 * Shared building blocks for screen layouts: a top bar with a back button, a centred empty-state
 * block, and a spinner block. They take colours and text styles from the design tokens or from
 * parameters and hold no state of their own.
 */
package com.syteno.xinchengchexuan.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syteno.xinchengchexuan.design.XccxInk
import com.syteno.xinchengchexuan.design.XccxMuted
import com.syteno.xinchengchexuan.design.XccxOrange

@Composable
fun XccxTopBar(title: String, onBack: () -> Unit, textStyle: TextStyle, titleColor: Color, iconColor: Color) {
    // The title is centred on the whole bar, not on the space right of the back button.
    Box(Modifier.fillMaxWidth().height(48.dp)) {
        // The back button is pinned to the start edge of the 48.dp bar, so it sits at the left in
        // left-to-right layouts and at the right in right-to-left ones.
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回", tint = iconColor)
        }
        // The 56.dp padding on both sides keeps a long title clear of the back button while it
        // stays centred on the bar; maxLines = 1 cuts a title that is still too long to a single
        // line.
        Text(title, Modifier.align(Alignment.Center).padding(horizontal = 56.dp), color = titleColor, style = textStyle, maxLines = 1)
    }
}

@Composable
fun XccxEmptyState(title: String, message: String, icon: ImageVector) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon is decorative, so it has no content description and screen readers read only
        // the title and the message.
        Icon(icon, contentDescription = null, modifier = Modifier.size(32.dp), tint = XccxMuted)
        // The title and the message are centre-aligned so that text wrapping onto several lines
        // stays centred under the icon.
        Text(title, color = XccxInk, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
        Text(message, color = XccxMuted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

// Post lists all show the community icon, so only the texts vary.
@Composable
fun XccxPostListEmptyState(title: String, subtitle: String) = XccxEmptyState(title, subtitle, xccxCommunityTabIcon)

@Composable
fun XccxLoadingState() {
    // This uses the same 36.dp vertical padding as XccxEmptyState, so a list that swaps the
    // spinner for an empty message keeps similar spacing.
    Box(Modifier.fillMaxWidth().padding(vertical = 36.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = XccxOrange, strokeWidth = 3.dp)
    }
}
