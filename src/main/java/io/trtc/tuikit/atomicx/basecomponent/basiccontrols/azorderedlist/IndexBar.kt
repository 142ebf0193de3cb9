/*
 * Renders a narrow vertical column of letters and reports, through callbacks, which letter the
 * user taps or drags over. For dragging, the column records its measured height and window top.
 * Each pointer Y is then mapped proportionally to a letter by getLetterFromPosition. A tap or drag
 * selection fires onLetterSelected, then onLetterPressed. Ending or cancelling a drag clears the
 * local drag state, then calls onDragEnd and onLetterReleased, in that order. A letter is
 * highlighted when it is the one under an active drag, or when it equals the caller-supplied
 * currentLetter.
 */
package io.trtc.tuikit.atomicx.basecomponent.basiccontrols.azorderedlist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.trtc.tuikit.atomicx.basecomponent.theme.Colors
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Index Bar Component
 *
 * Supports drag positioning, click jump, pressed highlight.
 *
 */
@Composable
fun IndexBar(
    letters: List<String>,
    modifier: Modifier = Modifier,
    currentLetter: String? = null,
    onLetterSelected: (String) -> Unit,
    onLetterPressed: (String) -> Unit = {},
    onLetterReleased: () -> Unit = {},
    onDragStart: () -> Unit = {},
    onDragEnd: () -> Unit = {}
) {
    val colors = LocalTheme.current.getColors()
    // This scope belongs to the composition, so a pending delayed release from a tap is cancelled
    // if IndexBar leaves the composition.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    
    // Drag state
    var isDragging by remember { mutableStateOf(false) }
    // Holds null outside a drag. During a drag it remembers the last reported letter, so callbacks
    // fire only when the pointer crosses into a different letter's slice.
    var draggedLetter by remember { mutableStateOf<String?>(null) }
    
    // Layout positioning for precise drag
    var columnHeight by remember { mutableStateOf(0f) }
    // Both values stay 0 until the first layout pass, and getLetterFromPosition returns null while
    // the height is 0. Any drag before measurement therefore reports nothing.
    var columnTopY by remember { mutableStateOf(0f) }
    
    Column(
        modifier = modifier
            .wrapContentHeight()
            .width(24.dp)
            .padding(horizontal = 0.dp, vertical = 8.dp)
            .onGloballyPositioned { coordinates ->
                columnHeight = coordinates.size.height.toFloat()
                // This is a window coordinate, while drag offsets are local. The handlers add this
                // value and getLetterFromPosition subtracts it again, so the mapping effectively
                // uses the local Y.
                columnTopY = coordinates.localToWindow(Offset.Zero).y
            }
            .pointerInput(letters) {
                // One lambda serves both the end and cancel paths, so the two cannot drift apart.
                // Drag state is reset before the callbacks run.
                val endDrag = {
                    isDragging = false
                    draggedLetter = null
                    onDragEnd()
                    onLetterReleased()
                }
                // The pointerInput block is keyed on letters, so a new list restarts gesture
                // detection with fresh lambdas. columnHeight and columnTopY are state reads, so
                // each event sees their latest values.
                detectDragGestures(
                    onDragStart = { offset ->
                        isDragging = true
                        onDragStart()
                        
                        // Calculate letter from Y position
                        val letter = getLetterFromPosition(letters, columnHeight, columnTopY, offset.y + columnTopY)
                        if (letter != null) {
                            // At drag start the letter under the finger is reported at once, even
                            // if it matches currentLetter. There is no earlier draggedLetter to
                            // compare against.
                            draggedLetter = letter
                            onLetterSelected(letter)
                            onLetterPressed(letter)
                        }
                    },
                    onDragEnd = endDrag,
                    // A cancelled drag ends like a released one, so no letter stays highlighted.
                    onDragCancel = endDrag,
                    onDrag = { change, _ ->
                        val letter = getLetterFromPosition(letters, columnHeight, columnTopY, change.position.y + columnTopY)
                        if (letter != null && letter != draggedLetter) {
                            // Updating draggedLetter before the callbacks keeps later moves within
                            // the same slice silent.
                            draggedLetter = letter
                            onLetterSelected(letter)
                            onLetterPressed(letter)
                        }
                    }
                )
            },
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        letters.forEach { letter ->
            val isDraggedOrSelected = isDragging && letter == draggedLetter
            val isCurrentLetter = currentLetter == letter
            // Priority: draggedOrSelected > currentLetter
            val isHighlighted = isDraggedOrSelected || isCurrentLetter
            
            // Highlighted letters grow from 16dp to 20dp. The column uses wrapContentHeight, so a
            // highlight can change the measured height that the drag mapping relies on.
            Box(
                modifier = Modifier
                    .size(if (isHighlighted) 20.dp else 16.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            // A dragged letter and the current letter use the same fill, so the
                            // two highlight cases look alike.
                            isDraggedOrSelected -> colors.textColorLink
                            isCurrentLetter -> colors.textColorLink
                            else -> Colors.transparent
                        }
                    )
                    .clickable {
                        // Click jump: select and press the letter
                        onLetterSelected(letter)
                        onLetterPressed(letter)
                        
                        // Release after a short delay
                        scope.launch {
                            // The press lasts 300 ms before release. A second tap within that
                            // window launches a second release, and each release fires on its own.
                            delay(300)
                            onLetterReleased()
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = letter,
                    color = when {
                        isDraggedOrSelected -> colors.textColorButton
                        isCurrentLetter -> colors.textColorButton
                        else -> colors.textColorLink
                    },
                    fontSize = 10.sp,
                    fontWeight = FontWeight.W400,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Calculate corresponding letter from Y coordinate position.
 */
private fun getLetterFromPosition(
    letters: List<String>,
    columnHeight: Float,
    columnTopY: Float,
    absoluteY: Float
): String? {
    // With no height or no letters there is no slice to map into, so nothing is selected.
    if (columnHeight <= 0 || letters.isEmpty()) return null
    
    val relativeY = absoluteY - columnTopY
    // Clamping maps a pointer dragged above or below the column to the first or last letter. For
    // example, relativeY of -30 gives ratio 0 and so index 0.
    val ratio = (relativeY / columnHeight).coerceIn(0f, 1f)
    // For example, 10 letters, height 200 and relativeY 50 give ratio 0.25 and 2.5, which floors
    // to index 2, the letter whose slice holds the pointer. A ratio of 1 gives letters.size, so the
    // clamp is needed to stay in range.
    val index = (ratio * letters.size).toInt().coerceIn(0, letters.size - 1)
    // The index has already been clamped, so this lookup stays in range whenever the list is not
    // empty.
    return letters[index]
}
