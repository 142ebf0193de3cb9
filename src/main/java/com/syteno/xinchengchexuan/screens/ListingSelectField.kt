/*
 * Holds one select field: its code, display title and choosable options.
 */
package com.syteno.xinchengchexuan.screens

internal data class ListingSelectField(
    val code: String,
    val title: String,
    val options: List<PostEditorSelectOption>
)
