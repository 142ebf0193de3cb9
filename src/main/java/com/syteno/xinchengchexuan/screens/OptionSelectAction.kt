/*
 * A no-argument click callback that passes its fixed option to onSelect.
 */
package com.syteno.xinchengchexuan.screens

internal class OptionSelectAction(
    private val onSelect: (PostEditorSelectOption) -> Unit,
    private val option: PostEditorSelectOption
) : () -> Unit {
    override fun invoke() = onSelect(option)
}
