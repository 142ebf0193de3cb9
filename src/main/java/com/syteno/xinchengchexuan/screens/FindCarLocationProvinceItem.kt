/*
 * Draws one province row by index and highlights it when the shared MutableState holds that
 * province's code. A click runs a ProvinceSelectAction that writes the code into that same state,
 * so the highlight follows it.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.syteno.xinchengchexuan.model.Region

/** Renders one province row and selects that province on click. */
internal class FindCarLocationProvinceItem(
  private val items: List<Region>,
  private val selectedProvinceCodeState: MutableState<String?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val province = items[index]
    // Keyed on the state and the province, so a row keeps the same action object until its
    // province changes.
    val onClick = remember(selectedProvinceCodeState, province) {
      ProvinceSelectAction(province, selectedProvinceCodeState)
    }
    ProvinceSelectorItem(
      label = province.name,
      selected = selectedProvinceCodeState.value == province.code,
      onClick = onClick,
    )
  }
}
