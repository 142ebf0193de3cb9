/*
 * Exposes Region::code as a plain (Region) -> String function object.
 */
package com.syteno.xinchengchexuan.screens

import com.syteno.xinchengchexuan.model.Region

private object LocationCityRegionCode : (Region) -> String by Region::code
