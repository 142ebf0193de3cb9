/*
 * Gives app-level names to the Material rounded icons used for filtering, editing, settings and
 * the two tabs, so screens refer to these names. Each value is a getter that reads the Icons
 * property on every access.
 */
package com.syteno.xinchengchexuan.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

val xccxFilterIcon: ImageVector get() = Icons.Rounded.FilterAlt
val xccxEditIcon: ImageVector get() = Icons.Rounded.Edit
val xccxSettingsIcon: ImageVector get() = Icons.Rounded.Settings
val xccxCommunityTabIcon: ImageVector get() = Icons.Rounded.Forum
val xccxProfileTabIcon: ImageVector get() = Icons.Rounded.Person
