/*
 * Renders one row of a lazy list of followed targets: it picks the item by index from the held
 * list, shows the target's name, and adds a text button whose click handler is built from the
 * shared dispatch callback.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.design.XccxSpacing
import com.syteno.xinchengchexuan.model.AppFollowSummary

internal class FollowingItemContent(
    private val items: List<AppFollowSummary>,
    private val dispatch: (AppIntent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val follow = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(XccxSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the name all the width the button leaves, which pushes the button to
            // the row's end.
            Text(follow.targetName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // Keyed on dispatch and follow, so recompositions reuse the same handler until either
            // one changes.
            TextButton(onClick = remember(dispatch, follow) { FollowToggleOffAction(dispatch, follow) }) {
                Text("取消关注")
            }
        }
    }
}
