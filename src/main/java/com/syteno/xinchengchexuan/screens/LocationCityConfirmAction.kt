/*
 * Click handler for one city button that reports the given province and city together as a single
 * AppRegionSelection and then dismisses.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.app.AppRegionSelection
import com.syteno.xinchengchexuan.model.Region

internal class LocationCityConfirmAction(
    private val onSelect: (AppRegionSelection) -> Unit,
    private val selectedProvince: Region,
    private val city: Region,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(
            AppRegionSelection(
                provinceCode = selectedProvince.code,
                provinceName = selectedProvince.name,
                cityCode = city.code,
                cityName = city.name,
            ),
        )
        // onDismiss runs only after onSelect has received the selection, so the choice is reported
        // before dismissal.
        onDismiss()
    }
}
