/*
 * Stands in for the TUIKit atomicx search result section (not in the vendored slice): a category's
 * title, its results (a friend, a group, or a conversation with its first matching message) and
 * a "more" row when the category has more.
 */
package io.trtc.tuikit.atomicx.search.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Avatar
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.search.utils.displayName
import io.trtc.tuikit.atomicx.search.utils.userAvatarURL
import io.trtc.tuikit.atomicx.search.viewmodels.SearchCategory
import io.trtc.tuikit.atomicxcore.api.search.FriendSearchInfo
import io.trtc.tuikit.atomicxcore.api.search.GroupSearchInfo
import io.trtc.tuikit.atomicxcore.api.search.MessageSearchResultItem
import io.trtc.tuikit.atomicxcore.api.search.SearchType

@Composable
fun SearchCategorySection(keywords: String, category: SearchCategory, onItemClick: (Any?) -> Unit, onShowMore: () -> Unit) {
    val colors = LocalTheme.current.colors
    val title = when (category.type) {
        SearchType.FRIEND -> R.string.search_friends
        SearchType.GROUP -> R.string.search_groups
        SearchType.MESSAGE -> R.string.search_messages
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(stringResource(title), Modifier.padding(horizontal = 16.dp), color = colors.textColorSecondary)
        category.results.forEach { result ->
            val (avatar, name, detail) = when (result) {
                is FriendSearchInfo -> Triple(result.userAvatarURL, result.displayName, null)
                is GroupSearchInfo -> Triple(null, result.displayName, null)
                is MessageSearchResultItem -> Triple(null, result.displayName, result.messageList.firstOrNull()?.messageBody?.text)
                else -> Triple(null, result.toString(), null)
            }
            Row(Modifier.fillMaxWidth().clickable { onItemClick(result) }.padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(avatarUrl = avatar, name = name)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(name, color = colors.textColorPrimary)
                    // The matching message, for a person to see where the keyword was found.
                    if (detail != null) Text(detail, color = colors.textColorSecondary)
                }
            }
        }
        if (category.hasMore) Text(stringResource(R.string.search_more), Modifier.clickable(onClick = onShowMore).padding(16.dp, 8.dp), color = colors.textColorLink)
    }
}
