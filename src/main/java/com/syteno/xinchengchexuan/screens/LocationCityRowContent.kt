/*
 * Draws one row of a city grid: items holds cities already grouped into rows, and the entry at
 * index becomes a full-width Row of buttons spaced 8 dp apart. A button is marked selected when
 * its city code equals the current selection's city code. Tapping a button builds an
 * AppRegionSelection from the selected province and that city, passes it to onSelect, and then
 * calls onDismiss.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syteno.xinchengchexuan.app.AppRegionSelection
import com.syteno.xinchengchexuan.model.Region

internal class LocationCityRowContent(
    private val items: List<List<Region>>,
    private val selectedRegion: AppRegionSelection,
    private val onSelect: (AppRegionSelection) -> Unit,
    private val selectedProvince: Region,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry of items is one visual row of city buttons.
        val rowCities = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every button gets weight 1f, so the buttons in a row split the width left after the
            // 8 dp gaps equally.
            rowCities.forEach { city ->
                LocationCityButton(
                    label = city.name,
                    selected = selectedRegion.cityCode == city.code,
                    modifier = Modifier.weight(1f),
                    onClick = remember(onSelect, selectedProvince, city, onDismiss) {
                        LocationCityConfirmAction(
                            onSelect = onSelect,
                            selectedProvince = selectedProvince,
                            city = city,
                            onDismiss = onDismiss,
                        )
                    },
                )
            }
            // Pad a short row so its buttons keep the same width as in full rows
            if (rowCities.size < 2) {
                // In a one-city row the button and this spacer each get weight 1f, so the button
                // fills half the width, the same as in a two-city row.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
