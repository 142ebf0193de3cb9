/*
 * Holds fixed composable lambdas for the main screens: button contents, sheet handles, close and
 * settings icons, empty states, an avatar edit badge and text field placeholders. Each one is
 * built once as a property of a singleton object, so callers pass the same lambda instance on
 * every recomposition. The receiver type decides which slot a lambda fits: RowScope ones go into
 * button content, LazyItemScope ones into lazy list items, the ColumnScope one into column
 * content, and plain ones into slots such as placeholder, icon or drag handle. None takes
 * parameters, so what each shows depends only on the design constants and MaterialTheme
 * typography.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syteno.xinchengchexuan.components.XccxPostListEmptyState
import com.syteno.xinchengchexuan.components.xccxCommunityTabIcon
import com.syteno.xinchengchexuan.components.xccxEditIcon
import com.syteno.xinchengchexuan.components.xccxFilterIcon
import com.syteno.xinchengchexuan.components.xccxSettingsIcon
import com.syteno.xinchengchexuan.design.xccxInk
import com.syteno.xinchengchexuan.design.xccxMuted
import com.syteno.xinchengchexuan.design.xccxOrange
import com.syteno.xinchengchexuan.design.xccxOrangeAction

/**
 * Shared composable lambdas used by the main screens.
 */
internal object ComposableSingletonsMainScreens {

    /**
     * Icon-then-label button content: a 4.dp spacer separates the 17.dp filter icon from the
     * labelLarge text. The icon's contentDescription is null because the text next to it already
     * labels the button.
     */
    internal val clearFilterButtonContent: @Composable RowScope.() -> Unit = {
                    Icon(
                        imageVector = xccxFilterIcon,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("清空筛选", style = MaterialTheme.typography.labelLarge)
                }

    /**
     * sheetHandleA, sheetHandleB and sheetHandleC all render the same SheetHandle, so any change
     * to SheetHandle shows up on every sheet that uses one of them.
     */
    internal val sheetHandleA: @Composable () -> Unit = {
        SheetHandle()
    }

    /**
     * Icon-only close button content, so the contentDescription is what accessibility services
     * announce. It is 18.dp and tinted with locationSheetInkColor, while closeIconInk is 20.dp and
     * uses xccxInk.
     */
    internal val locationSheetCloseIcon: @Composable () -> Unit = {
                        Icon(
                            imageVector = Icons.Rounded.Close,
                            contentDescription = "关闭",
                            modifier = Modifier.size(18.dp),
                            tint = locationSheetInkColor
                        )
                    }

    /**
     * Same output as sheetHandleA.
     */
    internal val sheetHandleB: @Composable () -> Unit = {
        SheetHandle()
    }

    internal val sheetHandleC: @Composable () -> Unit = {
        SheetHandle()
    }

    /**
     * Larger close icon for sheets that use the shared xccxInk tint rather than the location sheet
     * color.
     */
    internal val closeIconInk: @Composable () -> Unit = {
                        Icon(
                            imageVector = Icons.Rounded.Close,
                            contentDescription = "关闭",
                            modifier = Modifier.size(20.dp),
                            tint = xccxInk
                        )
                    }

    /**
     * The LazyItemScope receiver lets this be passed straight as item content in a lazy list. It
     * differs from emptyPublicPosts only in its title and subtitle, and is meant for a category
     * that has no posts.
     */
    internal val emptyCurrentCategory: @Composable LazyItemScope.() -> Unit = {
                XccxPostListEmptyState(
                    title = "当前分类暂无内容",
                    subtitle = "换个分类看看，或发布一篇帖子分享车事"
                )
            }

    /**
     * Empty state for a list that has no public posts at all, as opposed to the per-category case
     * above.
     */
    internal val emptyPublicPosts: @Composable LazyItemScope.() -> Unit = {
                XccxPostListEmptyState(
                    title = "暂无公开帖子",
                    subtitle = "换个分类看看，或发布第一篇帖子分享车事"
                )
            }

    /**
     * Orange action label at 12.sp SemiBold. publishText uses the same size but Bold, and
     * searchText drops to 11.sp.
     */
    internal val loadMoreText: @Composable RowScope.() -> Unit = {
                        Text(
                            text = "加载更多内容",
                            color = xccxOrangeAction,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }

    internal val publishText: @Composable RowScope.() -> Unit = {
                    Text(
                        text = "发布",
                        color = xccxOrangeAction,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

    /**
     * Unlike the two lazy-item empty states, this one has no receiver, so it fits any plain
     * composable slot.
     */
    internal val noPostsEmpty: @Composable () -> Unit = {
                    XccxPostListEmptyState(
                        title = "还没有帖子",
                        subtitle = "发布或保存一篇帖子后，会在这里集中管理"
                    )
                }

    /**
     * At 11.sp this is the smallest of the orange action labels.
     */
    internal val searchText: @Composable RowScope.() -> Unit = {
                    Text(
                        text = "搜索",
                        color = xccxOrangeAction,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

    /**
     * Larger edit content with a 17.dp icon, a 6.dp gap and the default font size.
     * editOutlinedSmall shrinks these to 16.dp, 5.dp and 12.sp.
     */
    internal val editOutlinedContent: @Composable RowScope.() -> Unit = {
                Icon(
                    imageVector = xccxEditIcon,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp)
                )
                Spacer(Modifier.width(6.dp))
                Text("修改", fontWeight = FontWeight.SemiBold)
            }

    /**
     * No explicit style, so the text takes the enclosing button's content color and text style.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
                    Text("取消")
                }

    /**
     * Uses the same icon and spacing as deleteContent but keeps the default text size, which makes
     * it the larger of the two delete labels.
     */
    internal val confirmDeleteContent: @Composable RowScope.() -> Unit = {
                    Icon(
                        imageVector = Icons.Rounded.DeleteOutline,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(5.dp))
                    Text("确认删除")
                }

    internal val editOutlinedSmall: @Composable RowScope.() -> Unit = {
                Icon(
                    imageVector = xccxEditIcon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(5.dp))
                Text("修改", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }

    /**
     * Delete content that matches editOutlinedSmall in icon size, gap and font, so the two line up
     * when shown side by side.
     */
    internal val deleteContent: @Composable RowScope.() -> Unit = {
                Icon(
                    imageVector = Icons.Rounded.DeleteOutline,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(Modifier.width(5.dp))
                Text("删除", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }

    /**
     * reloadText and reloadTextOutlined render identical orange text. Only the property name
     * differs.
     */
    internal val reloadText: @Composable RowScope.() -> Unit = {
                                    Text("重新加载", color = xccxOrange)
                                }

    internal val reloadTextOutlined: @Composable RowScope.() -> Unit = {
                        Text("重新加载", color = xccxOrange)
                    }

    /**
     * Same text as resetPhonePlaceholder. codePlaceholder and resetCodePlaceholder also match each
     * other.
     */
    internal val phonePlaceholder: @Composable () -> Unit = {
                Text("请输入手机号")
            }

    internal val codePlaceholder: @Composable () -> Unit = {
                        Text("6 位验证码")
                    }

    /**
     * The 6 to 20 limit exists only as hint text. Nothing here enforces it, so any change to the
     * accepted length needs this text and newPasswordPlaceholder updated together.
     */
    internal val passwordPlaceholder: @Composable () -> Unit = {
                Text("请输入 6 至 20 位密码")
            }

    /**
     * SemiBold label for the password recovery button.
     */
    internal val forgotPasswordText: @Composable RowScope.() -> Unit = {
                Text("找回密码", fontWeight = FontWeight.SemiBold)
            }

    internal val resetPhonePlaceholder: @Composable () -> Unit = {
                Text("请输入手机号")
            }

    internal val resetCodePlaceholder: @Composable () -> Unit = {
                        Text("6 位验证码")
                    }

    /**
     * Hint for the current-password field. newPasswordPlaceholder and confirmPasswordPlaceholder
     * cover the other two fields of the change-password form.
     */
    internal val currentPasswordPlaceholder: @Composable () -> Unit = {
                Text("请输入当前密码")
            }

    internal val newPasswordPlaceholder: @Composable () -> Unit = {
                Text("请输入 6 至 20 位密码")
            }

    internal val confirmPasswordPlaceholder: @Composable () -> Unit = {
                Text("请再次输入新密码")
            }

    /**
     * As with the password hints, the 11-digit count exists only in this text. Nothing here checks
     * input length.
     */
    internal val phone11Placeholder: @Composable () -> Unit = {
                Text("请输入 11 位手机号")
            }

    /**
     * Like phone11Placeholder, this is a longer variant of codePlaceholder that states the 6-digit
     * length only as hint text.
     */
    internal val code6Placeholder: @Composable () -> Unit = {
                        Text("请输入 6 位验证码")
                    }

    /**
     * Icon-only settings button content at 21.dp, tinted xccxInk and labelled for accessibility.
     */
    internal val settingsIconLabel: @Composable () -> Unit = {
                        Icon(
                            imageVector = xccxSettingsIcon,
                            contentDescription = "设置",
                            modifier = Modifier.size(21.dp),
                            tint = xccxInk
                        )
                    }

    /**
     * A 22.dp circular badge. clip comes before background so the translucent black fill stays
     * inside the circle, and the border reuses CircleShape so the white ring follows the same
     * edge.
     */
    internal val editAvatarBadge: @Composable () -> Unit = {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.75f))
                        .border(1.dp, Color.White.copy(alpha = 0.75f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The 10.dp icon is centered by contentAlignment. Its contentDescription names
                    // the action the whole badge stands for.
                    Icon(
                        imageVector = xccxEditIcon,
                        contentDescription = "修改个人资料",
                        modifier = Modifier.size(10.dp),
                        tint = Color.White.copy(alpha = 0.75f)
                    )
                }
            }

    /**
     * Even with a ColumnScope receiver, it lays out its own full-width Column with 18.dp padding
     * and centers the children horizontally.
     */
    internal val emptyPostsCard: @Composable ColumnScope.() -> Unit = {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // A muted community icon sits above the two lines of text.
                        Icon(
                            imageVector = xccxCommunityTabIcon,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = xccxMuted
                        )
                        // An 8.dp top padding separates the title from the icon.
                        Text(
                            text = "暂无发布内容",
                            modifier = Modifier.padding(top = 8.dp),
                            color = xccxInk,
                            style = MaterialTheme.typography.titleSmall
                        )
                        // The subtitle sits 3.dp below the title and uses the muted color and
                        // labelSmall style to rank under it.
                        Text(
                            text = "发布后的公开内容会显示在这里",
                            modifier = Modifier.padding(top = 3.dp),
                            color = xccxMuted,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

}
