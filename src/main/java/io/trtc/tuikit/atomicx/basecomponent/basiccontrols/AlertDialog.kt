/*
 * Two overloads of an alert dialog in Jetpack Compose: one has only a confirm button across the
 * full width, the other has an optional title and cancel and confirm buttons side by side. Each
 * reads the theme colors, emits nothing while isVisible is false, and otherwise shows a Dialog
 * holding a fixed-width rounded card. The card's upper part holds the text and scrolls. It is
 * weighted with fill = false, so it shrinks before the fixed 56dp button area below it is pushed
 * out. Neither overload hides itself, so the caller must pass isVisible = false from its callbacks
 * for the dialog to close.
 */
package io.trtc.tuikit.atomicx.basecomponent.basiccontrols

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme

/**
 * Single-button alert dialog: content (scrollable) + full-width confirm button.
 * When no confirm action is given, confirming dismisses the dialog.
 */
@Composable
fun AlertDialog(
    isVisible: Boolean,
    message: String?,
    confirmText: String = stringResource(R.string.base_component_i_know),
    onDismiss: () -> Unit,
    onConfirm: () -> Unit = onDismiss,
) {
    // The palette is fetched before the visibility check, so it is read on every composition,
    // including hidden ones.
    val colors = LocalTheme.current.getColors()
    // When hidden, no Dialog window is composed at all, so there is no scroll state or window left
    // over from an earlier showing.
    if (!isVisible) return
    val maxDialogHeight = 480.dp
    val minDialogHeight = 134.dp
    // The text area is capped at 480 - 56 = 424dp, so the text plus the button never exceed the
    // card's 480dp maximum.
    val confirmButtonHeight = 56.dp

    // Back press and outside taps both call onDismiss. When the caller gives no onConfirm, the
    // default makes the confirm button call the same callback.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        // Any tap that reaches this full-size Box calls onDismiss. Passing a null indication means
        // the tap shows no ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    indication = null,
                    interactionSource = null,
                    onClick = onDismiss
                ),
            contentAlignment = Alignment.Center
        ) {
            // The clip comes before the background, so the dialog color is painted only inside the
            // 20dp rounded corners.
            Column(
                modifier = Modifier
                    .width(327.dp)
                    .heightIn(min = minDialogHeight, max = maxDialogHeight)
                    .clip(RoundedCornerShape(20.dp))
                    .background(colors.bgColorDialog),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The scroll position is remembered across recompositions while the dialog stays
                // visible.
                val scrollState = rememberScrollState()
                // The heightIn comes before the padding, so the 32dp top and 20dp bottom padding
                // count toward the 88–424dp range and stay fixed while the scroll inside them
                // moves. For example, a message needing 600dp gets 424dp in total, with 372dp of
                // scrolling text. Because fill = false, a short message keeps only its own height
                // rather than taking all the free space.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .heightIn(min = 88.dp, max = maxDialogHeight - confirmButtonHeight)
                        .padding(start = 24.dp, top = 32.dp, end = 24.dp, bottom = 20.dp)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A null or empty message leaves this area blank, but it still takes at least
                    // its 88dp minimum height.
                    if (!message.isNullOrEmpty()) {
                        Text(
                            text = message,
                            style = TextStyle(
                                color = colors.textColorPrimary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.W600,
                                lineHeight = 24.sp
                            ),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                // The whole 56dp area is one tap target, divider and padding included, and the tap
                // calls onConfirm.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onConfirm)
                        .height(confirmButtonHeight),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Divider between content and confirm button (0.5dp height)
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = colors.strokeColorModule,
                    )
                    // weight(1f) lets the label fill whatever height is left under the 0.5dp
                    // divider. The vertical padding then centers one 24sp line within that height.
                    Text(
                        text = confirmText,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(horizontal = 20.dp, vertical = 16.dp),
                        style = TextStyle(
                            color = colors.textColorLink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W500,
                            lineHeight = 24.sp
                        ),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Two-button alert dialog: title + message (scrollable) + vertical divider + cancel | confirm.
 */
@Composable
fun AlertDialog(
    isVisible: Boolean,
    title: String? = null,
    message: String?,
    cancelText: String = stringResource(R.string.base_component_cancel),
    confirmText: String = stringResource(R.string.base_component_confirm),
    onDismiss: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // The palette comes from the same theme source as the single-button dialog, so both dialogs
    // share colors.
    val colors = LocalTheme.current.getColors()
    // As in the single-button version, a hidden dialog composes nothing and keeps no state.
    if (!isVisible) return
    val maxDialogHeight = 480.dp
    val minDialogHeight = 190.dp
    // The text area's limits come from these values: a minimum of 190 - 56 = 134dp and a maximum
    // of 480 - 56 = 424dp.
    val buttonRowHeight = 56.dp

    // Here dismissal calls onDismiss, which is separate from onCancel. Tapping the cancel button
    // does not call onDismiss unless the caller wires it to.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        // Taps around the card call onDismiss without a ripple, matching the single-button
        // version.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    indication = null,
                    interactionSource = null,
                    onClick = onDismiss
                ),
            contentAlignment = Alignment.Center
        ) {
            // The card has the same width, corner radius and background as the single-button
            // dialog, but a larger 190dp minimum height to fit a title.
            Column(
                modifier = Modifier
                    .width(327.dp)
                    .heightIn(min = minDialogHeight, max = maxDialogHeight)
                    .clip(RoundedCornerShape(20.dp))
                    .background(colors.bgColorDialog),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The title and message scroll together as one block, so a long title can push the
                // message out of view.
                val scrollState = rememberScrollState()
                // The min and max are derived from the constants above, so changing the button row
                // height keeps the card within its 190–480dp bounds.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .heightIn(min = minDialogHeight - buttonRowHeight, max = maxDialogHeight - buttonRowHeight)
                        .padding(start = 24.dp, top = 32.dp, end = 24.dp, bottom = 20.dp)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The 12dp spacer is added only with the title, so a dialog showing just a
                    // message has no gap above it.
                    if (!title.isNullOrEmpty()) {
                        Text(
                            text = title,
                            style = TextStyle(
                                color = colors.textColorPrimary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 26.sp
                            ),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // This spacer separates the title from the message. It appears even when
                        // the message is empty.
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                    // The message uses a regular 16sp weight, set apart from the 18sp semibold
                    // title.
                    if (!message.isNullOrEmpty()) {
                        Text(
                            text = message,
                            style = TextStyle(
                                color = colors.textColorPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Normal,
                                lineHeight = 24.sp
                            ),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                // This column itself is not clickable. Only the two halves of the row below
                // respond to taps.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(buttonRowHeight),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Divider between content and button row (0.5dp height)
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = colors.strokeColorModule,
                    )
                    // The row's children are a cancel label, a 0.5dp divider and a confirm label.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The clickable comes before the padding, so the whole weighted half,
                        // padding included, is the tap target for onCancel. Both labels use
                        // weight(1f), so they split the width left after the divider equally.
                        Text(
                            text = cancelText,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable(onClick = onCancel)
                                .padding(horizontal = 20.dp, vertical = 16.dp),
                            style = TextStyle(
                                color = colors.textColorPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.W500,
                                lineHeight = 24.sp
                            ),
                            textAlign = TextAlign.Center
                        )
                        // Vertical divider between two buttons (width: 0.5dp)
                        VerticalDivider(
                            modifier = Modifier.height(buttonRowHeight),
                            thickness = 0.5.dp,
                            color = colors.strokeColorModule
                        )
                        // The confirm label uses the link color, while cancel uses the primary
                        // text color. This color is the only visual difference between the two
                        // buttons.
                        Text(
                            text = confirmText,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable(onClick = onConfirm)
                                .padding(horizontal = 20.dp, vertical = 16.dp),
                            style = TextStyle(
                                color = colors.textColorLink,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.W500,
                                lineHeight = 24.sp
                            ),
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
