/* Stands in for the TUIKit atomicx A–Z list's item, group and config types (not in the vendored slice). */
package io.trtc.tuikit.atomicx.basecomponent.basiccontrols.azorderedlist

data class AZOrderedListItem<T>(val key: String, val label: String, val avatarUrl: String? = null, val extraData: T)

data class AZGroup<T>(val letter: String, val items: List<AZOrderedListItem<T>>)

data class AZOrderedListConfig(val showIndexBar: Boolean = true)
