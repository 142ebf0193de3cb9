/*
 * A property reference for PostEditorSelectOption.value whose get casts its receiver to that type
 * and returns its value.
 */
package com.syteno.xinchengchexuan.screens

import kotlin.jvm.internal.PropertyReference1Impl

private object ListingOptionValue : PropertyReference1Impl(
    PostEditorSelectOption::class.java,
    "value",
    "getValue()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as PostEditorSelectOption).value
}
