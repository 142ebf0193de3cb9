/*
 * Builds a scrolling "about the platform" screen in Compose from a top bar, an intro block, titled
 * sections and a centred footer. The shared colours and small building blocks have internal
 * visibility, so other screens in the module can reuse them. AboutPlatformScreen holds no state.
 * Going back is sent out as AppIntent.Back through dispatch, and tapping the footer's filing line
 * calls onOpenIcpRecord. Each text block draws its own closing divider, so blocks stack with no
 * separators between them.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syteno.xinchengchexuan.app.AppIntent
import com.syteno.xinchengchexuan.components.XccxTopBar

private val prototypeInk = Color(0xFF302A27)
/**
 * Internal rather than private, so code elsewhere in the module can share this colour and the
 * gradient below.
 */
internal val prototypeNavy = Color(0xFF3A2922)
private val prototypeMuted = Color(0xFF716A66)
private val prototypeBody = Color(0xFF46525C)
private val prototypeLine = Color(0xFFE7DFDA)
internal val prototypeBrandDisplayGradient = Brush.linearGradient(listOf(Color(0xFFFFF9F1), Color(0xFFFFF0E6)))

@Composable
fun AboutPlatformScreen(dispatch: (AppIntent) -> Unit, onOpenIcpRecord: () -> Unit) {
    // Each block is its own lazy item, and the 36dp bottom padding keeps the footer clear of the
    // screen's lower edge.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentPadding = PaddingValues(bottom = 36.dp),
    ) {
        // The back arrow only dispatches AppIntent.Back, so whatever handles the intent decides
        // where navigation goes.
        item { DocumentTopBar("关于平台") { dispatch(AppIntent.Back) } }
        item {
            DocumentIntro(
                "公司介绍",
                "示例企业是一家专注于移动互联网平台开发与文旅出行数智化服务的科技企业，致力于以个性化创新技术构建智能化文旅生态，赋能文旅出行行业数字化转型。",
            )
        }
        item {
            // One of the two lists is empty. DocumentSectionBody then draws only the title, the
            // entries of the non-empty list and the divider.
            DocumentSectionBody(DocumentSection(
                "我们的服务对象",
                emptyList(),
                listOf("文旅机构：各级文旅局及直属机构、旅行社等。", "出行需求方：运动员、参赛参会人员、社团、单位或团队等。", "合作服务方（渠道伙伴）：通用车行、接机接送车公司、司机及车辆所有者等。"),
            ))
        }
        item {
            DocumentSectionBody(DocumentSection(
                "平台核心价值",
                emptyList(),
                listOf("服务上移：构建定制化平台——责任、流程、规则清晰，自组织运营体系 ，能服务 1 万人和 10 万人而无感，助力文旅以产业化方式快速承接高密度活动。", "技术下沉：技术中立标准化接口，兼容市场化车行、专线车、散客司机多种资源，所有车辆与司机的成本由渠道服务方自理，通过资源共享与技术融合轻量化，实现文旅产业升级与车辆利用率提升双赢。"),
            ))
        }
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, top = 16.dp, end = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "蜀ICP备00000000号-0",
                    modifier = Modifier.clickable(onClick = onOpenIcpRecord),
                    color = prototypeMuted,
                    fontSize = 8.sp,
                    lineHeight = 13.sp,
                )
                Text(
                    text = "Copyright © 2026 示例企业 版权所有",
                    modifier = Modifier.padding(top = 4.dp),
                    color = prototypeMuted,
                    fontSize = 8.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 13.sp,
                )
            }
        }
    }
}

@Composable
internal fun DocumentSectionBody(section: DocumentSection) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 17.dp)) {
        Text(section.title, color = prototypeInk, fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp)
        // Each paragraph is a separate Text placed 8dp below the one before it, and an empty list
        // adds nothing here.
        section.paragraphs.forEach { Text(it, modifier = Modifier.padding(top = 8.dp), color = prototypeBody, fontSize = 10.sp, lineHeight = 18.sp) }
        // The bullet column is left out when there are no bullets, so no stray 8dp gap appears
        // above the divider.
        if (section.bullets.isNotEmpty()) {
            Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                section.bullets.forEach { bullet ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text("•", modifier = Modifier.padding(end = 6.dp), color = prototypeBody, fontSize = 10.sp, lineHeight = 18.sp)
                        // weight(1f) gives the text the rest of the row's width, so wrapped lines
                        // stay indented past the dot. Alignment.Top keeps the dot level with the
                        // first line.
                        Text(bullet, modifier = Modifier.weight(1f), color = prototypeBody, fontSize = 10.sp, lineHeight = 18.sp)
                    }
                }
            }
        }
        // The closing divider belongs to each section, so consecutive sections are separated
        // without any extra code in the caller.
        HorizontalDivider(modifier = Modifier.padding(top = 17.dp), color = prototypeLine)
    }
}

@Composable
private fun DocumentTopBar(title: String, onBack: () -> Unit) {
    // Starts from titleLarge but forces 16sp bold with a 22sp line height, matching the intro
    // title's size.
    XccxTopBar(
        title = title,
        onBack = onBack,
        textStyle = MaterialTheme.typography.titleLarge.copy(
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 22.sp,
        ),
        titleColor = prototypeInk,
        iconColor = prototypeNavy,
    )
}

@Composable
internal fun DocumentIntro(title: String, text: String) {
    // spacedBy(8dp) also applies before the divider. With the divider's 17dp top padding, that
    // gives 25dp between the text and the line.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = prototypeInk, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
        Text(text, color = prototypeBody, fontSize = 10.sp, lineHeight = 18.sp)
        HorizontalDivider(modifier = Modifier.padding(top = 17.dp), color = prototypeLine)
    }
}
