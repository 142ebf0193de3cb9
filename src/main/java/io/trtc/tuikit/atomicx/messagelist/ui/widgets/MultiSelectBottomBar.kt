/*
 * Draws the bottom action bar shown while messages are multi-selected, with forward and delete
 * icons at the start, the selected-message count in the middle and a cancel label at the end.
 * Colors come from the current theme, and every action is reported only through the caller's
 * callbacks.
 */
package io.trtc.tuikit.atomicx.messagelist.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme

/**
 * Each callback defaults to a no-op, so callers pass only the actions they handle; selectedCount
 * is only displayed, not checked.
 */
@Composable
fun MultiSelectBottomBar(
    selectedCount: Int,
    onCancel: () -> Unit = {},
    onDelete: () -> Unit = {},
    onForward: () -> Unit = {}
) {
    val colors = LocalTheme.current.colors
    // A Box rather than a Row lets the three children align on their own (start, center, end), so
    // the count stays centered whatever the width of the icon row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(colors.bgColorOperate)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(
            modifier = Modifier.align(Alignment.CenterStart),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // clickable comes before padding, so the 4dp padding is inside the tap area: a 16dp
            // icon plus 2 × 4dp gives a 24dp square target.
            Box(
                modifier = Modifier
                    .clickable { onForward() }
                    .padding(4.dp)
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.message_list_forward_button_icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.buttonColorPrimaryDefault
                )
            }
            // Keeps 24dp between the forward and delete tap areas.
            Spacer(modifier = Modifier.width(24.dp))
            Box(
                modifier = Modifier
                    .clickable { onDelete() }
                    .padding(4.dp)
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.message_list_delete_button_icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.buttonColorPrimaryDefault
                )
            }
        }
        // selectedCount is the format argument of the string resource, so that resource's
        // placeholder decides how a value such as 3 is worded.
        Text(
            text = stringResource(R.string.message_list_multi_select_count, selectedCount),
            modifier = Modifier.align(Alignment.Center),
            color = colors.textColorSecondary,
            fontSize = 14.sp
        )
        // The cancel tap area is only the text's own bounds, since no padding is added around it.
        Text(
            text = stringResource(R.string.base_component_cancel),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .clickable { onCancel() },
            fontSize = 14.sp
        )
    }
}
