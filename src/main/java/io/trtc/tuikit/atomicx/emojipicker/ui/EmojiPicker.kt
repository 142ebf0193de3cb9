/*
 * Builds a Compose emoji picker with a row of group tabs above a horizontally paged grid, one page
 * per group from EmojiManager. EmojiPicker holds the selected tab index and passes it to both
 * EmojiTab and EmojiGrid. Tapping a tab scrolls the pager, and the page the pager settles on is
 * reported back, so the tab highlight follows swipes. Pages for little-emoji groups also show a
 * recent section from RecentEmojiManager, an "All" header, and floating delete and send buttons.
 * Long-pressing any emoji shows an enlarged preview in a popup until it is tapped or dismissed.
 */
package io.trtc.tuikit.atomicx.emojipicker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import coil3.compose.AsyncImage
import io.trtc.tuikit.atomicx.R
import io.trtc.tuikit.atomicx.basecomponent.theme.LocalTheme
import io.trtc.tuikit.atomicx.emojipicker.EmojiManager
import io.trtc.tuikit.atomicx.emojipicker.RecentEmojiManager
import io.trtc.tuikit.atomicx.emojipicker.model.Emoji
import io.trtc.tuikit.atomicx.emojipicker.model.EmojiGroup

/**
 * Emoji Picker Component
 */
@Composable
fun EmojiPicker(
    modifier: Modifier = Modifier,
    onEmojiClick: (group: EmojiGroup, emoji: Emoji) -> Unit,
    onDeleteClick: () -> Unit = {},
    onSendClick: () -> Unit = {}

) {
    val colors = LocalTheme.current.colors
    val context = LocalContext.current
    // Both managers are initialized here, before any of their lists are read below. This runs on
    // every recomposition of the picker.
    EmojiManager.initialize(context)
    RecentEmojiManager.initialize(context)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.bgColorOperate),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val emojiGroupList = EmojiManager.getEmojiGroupList()
        // Requires at least one group, since the first element is read directly.
        val selectedGroupTab = remember { mutableStateOf(emojiGroupList[0]) }
        // This index is the only selection state that is shared. The tab row writes it on a tap
        // and the grid writes it when the pager settles, so both stay in step. With no remember
        // keys, it keeps its value across recompositions.
        val selectedTabIndex = remember { mutableStateOf(emojiGroupList.indexOf(selectedGroupTab.value)) }
        EmojiTab(
            selectedIndex = selectedTabIndex.value,
            onSelectedChanged = { selectedTabIndex.value = it }
        )
        HorizontalDivider(thickness = 1.dp, color = colors.bgColorBubbleReciprocal)
        // The weight gives the grid whatever height is left under the tab row and the divider.
        EmojiGrid(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            selectedIndex = selectedTabIndex.value,
            onDeleteClick = onDeleteClick,
            onSendClick = onSendClick,
            onEmojiClick = onEmojiClick,
            onCurrentChanged = { selectedTabIndex.value = it }
        )
    }
}

/**
 * Renders one 40dp tab per group, using the group's first emoji as its icon. A group with no
 * emojis still gets a clickable tab, just with no image. Only the tab at selectedIndex gets the
 * rounded input-colored background.
 */
@Composable
fun EmojiTab(
    selectedIndex: Int = 0,
    onSelectedChanged: (Int) -> Unit,
) {
    val emojiGroupList = EmojiManager.getEmojiGroupList()
    val colors = LocalTheme.current.colors
    LazyRow(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        itemsIndexed(emojiGroupList) { index, group ->
            val isSelectedTab = index == selectedIndex
            Box(
                modifier = Modifier
                    .width(40.dp)
                    .height(40.dp)
                    .background(
                        if (isSelectedTab) colors.bgColorInput else Color.Transparent,
                        RoundedCornerShape(6.dp),
                    )
                    .clickable {
                        // The tab keeps no selection of its own. It reports the index, and the
                        // highlight moves only when the caller passes the new selectedIndex back
                        // in.
                        onSelectedChanged(index)
                    }
                    .padding(6.dp)
            ) {
                group.emojis.firstOrNull()?.let { emoji ->
                    AsyncImage(
                        model = emoji.emojiUrl,
                        contentDescription = emoji.emojiName,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
}

/**
 * Shows one page per emoji group and keeps the pager and selectedIndex in sync in both directions:
 * index changes scroll the pager, and page changes are reported through onCurrentChanged.
 */
@Composable
fun EmojiGrid(
    modifier: Modifier = Modifier,
    selectedIndex: Int = 0,
    onDeleteClick: () -> Unit,
    onSendClick: () -> Unit,
    onEmojiClick: (group: EmojiGroup, emoji: Emoji) -> Unit,
    onCurrentChanged: (index: Int) -> Unit,
) {
    val colors = LocalTheme.current.colors
    val emojiGroupList = EmojiManager.getEmojiGroupList()

    // initialPage only matters on first composition; later index changes reach the pager through
    // the LaunchedEffect below. The pageCount lambda reads the list size whenever the pager asks
    // for it.
    val pagerState = rememberPagerState(
        initialPage = selectedIndex,
        pageCount = { emojiGroupList.size }
    )

    // A non-null value means the long-press preview popup is showing for that emoji.
    val selectedEmoji = remember { mutableStateOf<Emoji?>(null) }

    // Observe recent emojis
    val recentEmojis by RecentEmojiManager.recentEmojis.collectAsState(initial = emptyList())

    // Restarts whenever selectedIndex changes and jumps without animation. For example, tapping
    // tab 2 scrolls to page 2, and the effect below then reports 2, which writes back the same
    // value, so the two effects do not loop.
    LaunchedEffect(selectedIndex) {
        pagerState.scrollToPage(selectedIndex)
    }

    // After a swipe to page 3, this reports 3 and the parent stores it. That turns selectedIndex
    // into 3, so the effect above scrolls to the page that is already shown.
    LaunchedEffect(pagerState.currentPage) {
        onCurrentChanged(pagerState.currentPage)
    }

    HorizontalPager(
        state = pagerState,
    ) { index ->
        val emojiGroup = emojiGroupList[index]
        // This flag picks 8 columns with 50dp cells instead of 5 columns with 65dp cells, and it
        // turns on the recent section, the "All" header, the bottom spacer and the buttons.
        val isLittleEmoji = emojiGroup.isLittleEmoji

        Box(modifier = Modifier) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (isLittleEmoji) 8 else 5),
                modifier = modifier.padding(8.dp),
            ) {
                // Show recent emojis first for little emojis (max 8)
                if (isLittleEmoji && recentEmojis.isNotEmpty()) {
                    // A span of maxLineSpan makes the header fill the whole row, whatever the
                    // column count.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            text = stringResource(id = R.string.emoji_picker_recent),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            color = colors.textColorSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // Keys that no longer resolve to an emoji are dropped before the limit is
                    // applied. For example, 10 keys with 2 unknown yield 8 entries, which is one
                    // full row of 8 columns. If no key resolves, the header and divider still show
                    // with no emojis between them.
                    val recentEmojiList = recentEmojis.mapNotNull {
                        EmojiManager.findEmojiByKey(it)
                    }.take(8)
                    // A click here reports the current page's group together with the emoji, not
                    // the group the emoji was found in.
                    itemsIndexed(recentEmojiList) { _, emoji ->
                        EmojiItem(
                            emoji = emoji,
                            onLongPress = { selectedEmoji.value = emoji },
                            onClick = { onEmojiClick(emojiGroup, emoji) },
                            modifier = Modifier
                                .height(50.dp)
                                .padding(7.dp),
                        )
                    }
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        HorizontalDivider(
                            thickness = 1.dp,
                            color = LocalTheme.current.colors.strokeColorSecondary
                        )
                    }
                }

                // Show "All" label for little emojis
                if (isLittleEmoji) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            text = stringResource(id = R.string.emoji_picker_all),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            color = colors.textColorSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }

                // Every emoji in the group is listed after any recent section, so a recent emoji
                // appears twice on its page.
                itemsIndexed(emojiGroup.emojis) { _, emoji ->
                    EmojiItem(
                        emoji = emoji,
                        onLongPress = { selectedEmoji.value = emoji },
                        onClick = { onEmojiClick(emojiGroup, emoji) },
                        modifier = if (isLittleEmoji)
                            Modifier
                                .height(50.dp)
                                .padding(7.dp)
                        else
                            Modifier
                                .height(65.dp)
                                .padding(7.dp),
                    )
                }

                // This 34dp trailing space lets the last row scroll up clear of the delete and
                // send buttons that overlay the bottom-right corner.
                if (isLittleEmoji) {
                    item(
                        span = { GridItemSpan(maxLineSpan) },
                    ) {
                        Spacer(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(34.dp)
                        )
                    }
                }

            }

            // The button row is drawn after the grid in the same Box, so it sits on top of the
            // grid rather than taking layout space.
            if (isLittleEmoji) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .wrapContentSize()
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Clipping before clickable keeps the touch ripple inside the circle. This
                    // button only calls onDeleteClick and leaves all text editing to the caller.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "",
                        modifier = Modifier
                            .width(40.dp)
                            .height(30.dp)
                            .clip(CircleShape)
                            .clickable {
                                onDeleteClick()
                            }
                            .background(colors.buttonColorSecondaryDefault, CircleShape)
                            .padding(6.dp),
                        tint = colors.textColorPrimary
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = stringResource(id = R.string.emoji_picker_send),
                        modifier = Modifier
                            .width(50.dp)
                            .height(30.dp)
                            .clip(CircleShape)
                            .clickable {
                                // Sending is left entirely to the caller; the picker does not
                                // clear its own state here.
                                onSendClick()
                            }
                            .background(colors.buttonColorPrimaryDefault, CircleShape),
                        color = colors.textColorButton,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 28.sp
                    )
                }
            }
        }
    }

    // Only one preview exists at a time: a long press on another emoji replaces the value, and the
    // popup shows the new image.
    if (selectedEmoji.value != null) {
        // onDismissRequest clears the selection when the user taps outside the popup, which
        // removes it on the next composition.
        Popup(
            alignment = Alignment.TopCenter,
            onDismissRequest = { selectedEmoji.value = null },
        ) {
            val emojiUrl = selectedEmoji.value!!.emojiUrl
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clickable(interactionSource = null, indication = null) {
                        // Tapping the preview itself also closes it, with no ripple because
                        // indication is null.
                        selectedEmoji.value = null
                    }
                    .background(
                        colors.bgColorInput,
                        RoundedCornerShape(12.dp)
                    )
                    .padding(6.dp)
            ) {
                AsyncImage(
                    model = emojiUrl,
                    contentDescription = selectedEmoji.value!!.emojiName,
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Wraps one emoji image with separate tap and long-press handlers. In the grid, a tap reports the
 * emoji and a long press opens the preview.
 */
@Composable
fun EmojiItem(
    emoji: Emoji,
    onLongPress: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .combinedClickable(
                onLongClick = onLongPress,
                onClick = onClick,
            )
    ) {
        AsyncImage(
            model = emoji.emojiUrl,
            contentDescription = emoji.emojiName,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.Fit,
        )
    }
}
