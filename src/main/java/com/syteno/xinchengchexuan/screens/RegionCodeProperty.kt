/*
 * A property reference to Region.code; get casts its receiver to Region, so any other receiver
 * type throws.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.Region
import kotlin.jvm.internal.PropertyReference1Impl

private object RegionCodeProperty : PropertyReference1Impl(
  Region::class.java,
  "code",
  "getCode()Ljava/lang/String;",
  0,
) {
  override fun get(receiver: Any?) = (receiver as Region).code
}
