/*
 * Draws one row of a lazy list in which each entry is a group of selectable options laid side by
 * side in equal-width boxes. invoke reads the group for the given row index from items. It marks
 * each option selected when its value appears in selectedValues, which changes the fill, border,
 * label weight and colour and adds a check icon. Tapping a box runs an OptionSelectAction that
 * hands the option to onSelect. The caller decides what selection means and passes updated
 * selectedValues on the next composition.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ListingOptionRowContent(
    private val items: List<List<PostEditorSelectOption>>,
    private val selectedValues: Collection<String>,
    private val onSelect: (PostEditorSelectOption) -> Unit
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws, and an empty group draws an empty row.
        val options = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (option in options) {
                // Options are matched by value, so every option whose value is in selectedValues
                // shows as selected.
                val selected = option.value in selectedValues
                // weight(1f) splits the row equally among the group, so three options each get a
                // third of the width left after the two 8 dp gaps. The click action is remembered
                // per onSelect and option pair, so the same instance is kept across recompositions
                // while both stay equal.
                Box(
                    modifier = Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(6.dp)).background(if (selected) listingPrototypeCyanSoft else Color(0xFFF7F9FA)).border(1.dp, if (selected) Color(0xFFA9DDEA) else listingPrototypeLine, RoundedCornerShape(6.dp)).clickable(
                        onClick = remember(onSelect, option) { OptionSelectAction(onSelect, option) }
                    ).padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // The swatch appears only for options that carry colours.
                        if (option.swatchColors.isNotEmpty()) {
                            ListingColorSwatch(option.swatchColors)
                        }
                        // weight with fill = false lets the label shrink to leave room for the
                        // swatch and check icon, and long labels wrap to two lines before ending
                        // in an ellipsis.
                        Text(
                            text = option.label,
                            fontSize = 10.sp,
                            lineHeight = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            color = if (selected) listingPrototypeNavy else listingPrototypeInk,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                        if (selected) {
                            Icon(
                                imageVector = Icons.Rounded.Check,
                                contentDescription = null,
                                tint = listingPrototypeCyan,
                                modifier = Modifier.size(14.dp)
                            )
                        }
                    }
                }
            }
            // A lone option keeps half the row width.
            if (options.size == 1) {
                // The spacer takes the second weight share, so the single box gets half of what
                // remains after the 8 dp gap.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
