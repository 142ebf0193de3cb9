/*
 * A click action that stores the given province's code as the selection in the shared
 * MutableState.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.runtime.MutableState

import com.syteno.xinchengchexuan.model.Region

internal class ProvinceSelectAction(
  private val province: Region,
  private val selectedProvinceCodeState: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    selectedProvinceCodeState.value = province.code
  }
}
