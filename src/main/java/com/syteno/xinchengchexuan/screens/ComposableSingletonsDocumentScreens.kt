/*
 * Holds three composable lambdas, each drawing one lazy-list item of a document screen: an intro
 * with a headline and a paragraph, a brand block with the logo and the app name on a gradient, and
 * a services section with four bullets. They are vals on an object, so each lambda is built once
 * and every read returns that same instance. All the text is fixed in the code. The drawing is
 * left to DocumentIntro, DocumentSectionBody and DocumentSection, and the styling comes from
 * prototypeBrandDisplayGradient and prototypeNavy, all of which live elsewhere in this package.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syteno.xinchengchexuan.generated.resources.Res
import com.syteno.xinchengchexuan.generated.resources.logo_transparent

import org.jetbrains.compose.resources.painterResource

internal object ComposableSingletonsDocumentScreens {
    /**
     * The LazyItemScope receiver means this lambda can only run as the content of a lazy-list
     * item. It passes a fixed title and text to DocumentIntro.
     */
    internal val introSection: @Composable LazyItemScope.() -> Unit = {
        DocumentIntro(
            title = "连接本地车源与真实需求",
            text = "心橙车选面向二手车商家和找车用户，提供车辆信息展示、内容交流、站内沟通与商家经营工具。",
        )
    }
    /**
     * Background comes before padding in the modifier chain, so the gradient also covers the 18 dp
     * side insets and the 24 dp top and bottom insets. The 5 dp spacing goes between the logo and
     * the name.
     */
    internal val brandSection: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(prototypeBrandDisplayGradient)
                .padding(horizontal = 18.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ContentScale.Fit scales the logo to fit inside a 152 by 112 dp box and keeps its
            // aspect ratio. If the shapes differ, it leaves empty space rather than cropping.
            Image(
                painter = painterResource(Res.drawable.logo_transparent),
                contentDescription = "心橙车选 Logo",
                modifier = Modifier
                    .width(152.dp)
                    .height(112.dp),
                contentScale = ContentScale.Fit,
            )
            // A 27 sp line height on 20 sp text gives about 1.35 times the font size per line.
            Text(
                text = "心橙车选",
                color = prototypeNavy,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 27.sp,
            )
        }
    }
    /**
     * Wraps a title and four fixed bullet strings in a DocumentSection and hands it to
     * DocumentSectionBody to draw.
     */
    internal val servicesSection: @Composable LazyItemScope.() -> Unit = {
        DocumentSectionBody(
            section = DocumentSection(
                title = "主要服务",
                bullets = listOf(
                    "找车、筛选、收藏和车源详情浏览。",
                    "帖子、求购、个人售卖内容及一对一站内沟通。",
                    "商家车源发布管理、经营数据、收车工具和外部分发。",
                    "商户年卡、成长积分与 VIP 权益。",
                ),
            ),
        )
    }
}
