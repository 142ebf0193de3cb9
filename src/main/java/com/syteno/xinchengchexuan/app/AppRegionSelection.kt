/*
 * Holds a province and optional city choice.
 */
package com.syteno.xinchengchexuan.app

data class AppRegionSelection(
    val provinceCode: String? = null,
    val provinceName: String = "全国",
    val cityCode: String? = null,
    val cityName: String? = null
) {
    /**
     * Returns 全国 whenever cityName is null, even if a province is set.
     */
    val label: String
        get() = cityName ?: "全国"
}
