/*
 * Renders a scrolling list of items grouped under first-letter section headers, with an optional
 * letter index bar on the right edge. groupAndSort buckets items by the letter from
 * getFirstLetter, sorts each bucket by label and orders the buckets with "#" last. AZOrderedList
 * puts the header, each group's sticky header and rows, and the footer into one LazyColumn. It
 * keeps a letter-to-position map so that tapping the index bar scrolls to a group. It also watches
 * the first visible position to highlight the current letter, and drops that highlight while the
 * bar is being dragged.
 */
package io.trtc.tuikit.atomicx.basecomponent.basiccontrols.azorderedlist

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.Avatar
import io.trtc.tuikit.atomicx.basecomponent.basiccontrols.azorderedlist.pinyinhelper.Pinyin
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The dataSource items must have unique keys across the whole list, because every row uses "az_"
 * plus its key as its LazyColumn key, and duplicate keys are rejected.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun <T> AZOrderedList(
    modifier: Modifier = Modifier,
    dataSource: List<AZOrderedListItem<T>>,
    config: AZOrderedListConfig = AZOrderedListConfig(),
    header: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
    onItemClick: (AZOrderedListItem<T>) -> Unit,
) {
    val colors = LocalTheme.current.colors
    val state = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Grouping runs again only when the dataSource instance changes, not on every recomposition.
    val groups = remember(dataSource) { groupAndSort(dataSource) }
    // Each group takes one slot for its sticky header plus one per item
    val indices = remember(groups) {
        // Start offsets count from 1, after the list's header item at 0, so a letter maps to the
        // slot of its sticky header. Example: A with 2 items starts at 1, and B starts at 4.
        var idx = 1
        // Groups are unique per letter, so each letter gets exactly one entry in the map.
        groups.map { g ->
            val start = idx
            idx += 1 + g.items.size
            g.letter to start
        }.toMap()
    }
    val indexLetters = remember(groups) { groups.map { it.letter } }
    var isDragging by remember { mutableStateOf(false) }
    // This remember has no key, so a new dataSource does not reset the value; the effect below
    // overwrites it once the first visible index is collected.
    var currentLetter by remember { mutableStateOf(groups.firstOrNull()?.letter) }
    // Keying on dataSource restarts the collector with the regrouped groups, so its range walk
    // matches the current layout.
    LaunchedEffect(state, dataSource) {
        snapshotFlow { state.firstVisibleItemIndex }
            .collectLatest { first ->
                var idx = 1
                // Example with A (2 items) and B (1 item) and first = 4: A starts at 1 and 4 <= 3
                // fails; B starts at 4 and 4 <= 5 holds, so B is picked.
                val letter = groups.firstNotNullOfOrNull { group ->
                    val start = idx
                    idx += 1 + group.items.size
                    // A group owns its header slot plus one per item, so with groups A (2 items)
                    // and B (1 item), A spans 1..3 and B spans 4..5; the list's header item at 0
                    // goes with A, the first letter shown at the top. If nothing matches, the
                    // letter becomes null.
                    if (first <= start + group.items.size) group.letter else null
                }
                currentLetter = letter
            }
    }

    Box(modifier = modifier.background(colors.bgColorOperate)) {
        // The order of header, then each group's sticky header followed by its rows, then footer
        // must match the index arithmetic above, or scrolling and highlighting land on the wrong
        // group.
        LazyColumn(modifier = Modifier.fillMaxSize(), state = state) {
            item { header() }
            groups.forEach { group ->
                stickyHeader(key = "az_header_${group.letter}") { DefaultAZHeader(group.letter) }
                itemsIndexed(
                    items = group.items,
                    key = { _, item -> "az_${item.key}" },
                ) { _, item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .background(colors.bgColorOperate)
                            .padding(horizontal = 16.dp)
                            .clickable { onItemClick(item) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The avatar and the whole row both call onItemClick with the same item.
                        Avatar(avatarUrl = item.avatarUrl, name = item.label, onClick = { onItemClick(item) })
                        Spacer(Modifier.size(13.dp))
                        Text(
                            text = item.label,
                            modifier = Modifier.weight(1f),
                            color = colors.textColorPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.W400,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
            item { footer() }
        }
        // The bar is hidden when there are no groups or when config turns it off.
        if (indexLetters.isNotEmpty() && config.showIndexBar) {
            IndexBar(
                letters = indexLetters,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(start = 0.dp, top = 16.dp, end = 8.dp, bottom = 16.dp),
                currentLetter = when (isDragging) {
                    // No letter is highlighted while the user drags along the bar.
                    true -> null
                    false -> currentLetter
                },
                onLetterSelected = { letter -> indices[letter]?.let { index -> coroutineScope.launch { state.animateScrollToItem(index) } } },
                { _ -> },
                { },
                onDragStart = {
                    isDragging = true
                },
                onDragEnd = { isDragging = false },
            )
        }
    }
}

/**
 * Section header row that LazyColumn pins at the top while its group scrolls past.
 */
@Composable
private fun DefaultAZHeader(letter: String) {
    val colors = LocalTheme.current.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bgColorDialog)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Text(
            text = letter,
            color = colors.textColorPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.W600
        )
    }
}

/**
 * Examples: "alice" gives "A", "3d" gives "#", and "" gives "#". A non-ASCII letter that is not
 * Chinese, such as 'É', passes isLetter but fails the code < 128 test and falls through to "#".
 */
private fun getFirstLetter(name: String): String {
    if (name.isEmpty()) return ("#")
    val first = name[0]
    return when {
        first.isLetter() && first.code < 128 -> first.uppercaseChar().toString()
        first.isDigit() -> "#"
        Pinyin.isChinese(first) -> {
            val py = Pinyin.toPinyin(first)
            // A Chinese character is grouped by the first letter of its pinyin, or "#" when the
            // pinyin is empty.
            if (py.isNotEmpty()) py[0].uppercaseChar().toString() else "#"
        }

        else -> "#"
    }
}

/**
 * Every item lands in exactly one group, so the output holds the same items as the input.
 */
private fun <T> groupAndSort(items: List<AZOrderedListItem<T>>): List<AZGroup<T>> {
    val grouped = mutableMapOf<String, MutableList<AZOrderedListItem<T>>>()
    items.forEach { item ->
        val letter = getFirstLetter(item.label)
        // getOrPut creates a bucket the first time a letter is seen, so empty groups are never
        // produced.
        grouped.getOrPut(letter) { mutableListOf() } += item
    }
    return grouped.map { (letter, list) ->
        val sorted = list.sortedBy { it.label.lowercase() }
        AZGroup(letter, sorted)
    }.sortedWith { a, b ->
        when {
            // "#" always sorts after every letter. Other letters compare by String.compareTo,
            // which for single uppercase ASCII letters gives A to Z.
            a.letter == "#" && b.letter != "#" -> 1
            a.letter != "#" && b.letter == "#" -> -1
            else -> a.letter.compareTo(b.letter)
        }
    }
}
