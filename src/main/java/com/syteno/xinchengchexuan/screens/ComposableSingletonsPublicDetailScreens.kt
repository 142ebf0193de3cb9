/*
 * Keeps ready-made composable content for the public detail screens as vals of one object, so each
 * lambda is built once and the same instance is handed to buttons, list items and slots on every
 * recomposition. The receiver type decides where each lambda fits: RowScope lambdas go into
 * row-shaped content such as button bodies, LazyItemScope lambdas go into lazy list items, and
 * receiverless ones go into plain composable slots. None holds state or depends on another, so
 * they can be used in any order.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syteno.xinchengchexuan.components.XccxEmptyState
import com.syteno.xinchengchexuan.components.XccxLoadingState
import com.syteno.xinchengchexuan.components.XccxPostListEmptyState
import com.syteno.xinchengchexuan.components.xccxCommunityTabIcon
import com.syteno.xinchengchexuan.components.xccxProfileTabIcon
import com.syteno.xinchengchexuan.design.xccxInk
import com.syteno.xinchengchexuan.design.xccxMuted
import com.syteno.xinchengchexuan.design.xccxOrange
import com.syteno.xinchengchexuan.design.xccxOrangeAction

// Shared stateless composable lambdas used by the public detail screens.
internal object ComposableSingletonsPublicDetailScreens {
    /**
     * The fixed 18sp line height keeps this 13sp bold label at the same height wherever the row
     * places it.
     */
    internal val reportText: @Composable RowScope.() -> Unit = {
        Text(text = "举报", fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp)
    }

    /**
     * The 17dp icon gets contentDescription null, so accessibility reads only the text that
     * follows, and the 4dp spacer keeps the two apart.
     */
    internal val privateChatContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.Chat, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "私聊", fontWeight = FontWeight.SemiBold)
    }

    /**
     * It shares its orange color with reloadText; only the wording differs.
     */
    internal val reconnectText: @Composable RowScope.() -> Unit = {
        Text(text = "重新连接", color = xccxOrange)
    }

    /**
     * With no receiver scope, it fits any plain composable slot, and the muted 11sp style sets it
     * apart from typed text.
     */
    internal val reportDescriptionPlaceholder: @Composable () -> Unit = {
        Text(text = "请补充需要核实的情况", color = xccxMuted, fontSize = 11.sp)
    }

    /**
     * This has the same content as emptyMerchantPosts, but they are separate instances, and no
     * screen uses this one. Edit both to keep the merchant empty state consistent.
     */
    internal val merchantNoPosts: @Composable LazyItemScope.() -> Unit = {
        XccxPostListEmptyState("暂无公开帖子", "该商家当前没有可见内容")
    }

    /**
     * This has the same content as loadingItem. A change to one does not reach the other.
     */
    internal val commentsLoadingItem: @Composable LazyItemScope.() -> Unit = {
        XccxLoadingState()
    }

    /**
     * It shares its ink color, 12sp size and normal weight with latestSortLabel, so the two sort
     * choices look alike; change both together.
     */
    internal val hotSortLabel: @Composable () -> Unit = {
        Text(text = "热门", color = xccxInk, fontSize = 12.sp, fontWeight = FontWeight.Normal)
    }

    /**
     * This has the same content as noPostsFound. Edit both to keep the no-results message
     * consistent.
     */
    internal val noPostSearchResults: @Composable LazyItemScope.() -> Unit = {
        XccxPostListEmptyState("没有找到相关帖子", "换个关键词再试试")
    }

    /**
     * It differs from the merchant empty state only in its second line.
     */
    internal val emptyUserPosts: @Composable LazyItemScope.() -> Unit = {
        XccxPostListEmptyState("暂无公开帖子", "该用户当前没有可见内容")
    }

    /**
     * This has the same content as loadMoreText. loadMorePostSearchText differs only in its color.
     */
    internal val loadMoreCommentsText: @Composable RowScope.() -> Unit = {
        Text(text = "加载更多内容", color = xccxOrangeAction, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Its content is the same as merchantNoPosts, as that comment notes.
     */
    internal val emptyMerchantPosts: @Composable LazyItemScope.() -> Unit = {
        XccxPostListEmptyState("暂无公开帖子", "该商家当前没有可见内容")
    }

    /**
     * It uses the general XccxEmptyState with a car icon rather than the post-list empty state, so
     * it can look different from the post empty states.
     */
    internal val emptyMerchantListings: @Composable LazyItemScope.() -> Unit = {
        XccxEmptyState("暂无在售车源", "商家当前没有公开在售车辆", Icons.Rounded.DirectionsCar)
    }

    /**
     * It sets no color or size, so Text takes them from the enclosing content color and text
     * style.
     */
    internal val unfollowText: @Composable RowScope.() -> Unit = {
        Text(text = "取消关注")
    }

    /**
     * The icon comes from the profile tab icon, which ties this empty state to that tab's look.
     */
    internal val profileUnavailable: @Composable () -> Unit = {
        XccxEmptyState(
            title = "个人主页不可用",
            message = "用户可能已注销、封禁或不可公开",
            icon = xccxProfileTabIcon,
        )
    }

    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        XccxLoadingState()
    }

    /**
     * It shares its color with reconnectText, so both retry actions look the same.
     */
    internal val reloadText: @Composable RowScope.() -> Unit = {
        Text(text = "重新加载", color = xccxOrange)
    }

    /**
     * No screen uses this; loadMoreCommentsText shows the same.
     */
    internal val loadMoreText: @Composable RowScope.() -> Unit = {
        Text(text = "加载更多内容", color = xccxOrangeAction, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * It reuses the community tab icon as its empty-state icon.
     */
    internal val postUnavailable: @Composable () -> Unit = {
        XccxEmptyState("帖子不可用", "帖子可能已删除或不可见", xccxCommunityTabIcon)
    }

    /**
     * Like unfollowText, it has no color of its own, so the surrounding content color applies.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = "取消", fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }

    internal val latestSortLabel: @Composable () -> Unit = {
        Text(text = "最新", color = xccxInk, fontSize = 12.sp, fontWeight = FontWeight.Normal)
    }

    /**
     * Unlike the chat icon, this icon stands alone, so it gets a contentDescription for
     * accessibility, and its muted tint keeps it low-key.
     */
    internal val cancelReplyIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, contentDescription = "取消回复", modifier = Modifier.size(16.dp), tint = xccxMuted)
    }

    /**
     * No screen uses this; noPostSearchResults shows the same.
     */
    internal val noPostsFound: @Composable LazyItemScope.() -> Unit = {
        XccxPostListEmptyState("没有找到相关帖子", "换个关键词再试试")
    }

    /**
     * postSearchNavyColor has no import, so it resolves from this same package.
     */
    internal val loadMorePostSearchText: @Composable RowScope.() -> Unit = {
        Text(text = "加载更多内容", color = postSearchNavyColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
