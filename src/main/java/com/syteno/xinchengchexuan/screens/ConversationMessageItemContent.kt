/*
 * Draws one conversation message as a chat bubble row in a lazy list. It looks up the message by
 * index in an untyped list and casts it. An IMAGE message with a non-blank URL is loaded through
 * the network image component using the supplied image loader. Every other message falls back to a
 * text bubble, including an image message whose URL is null or blank. Both branches build on one
 * bubble modifier, so their width limit, background and padding match.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.ImageLoader

import com.syteno.xinchengchexuan.app.TencentImMessage
import com.syteno.xinchengchexuan.app.TencentImMessageType
import com.syteno.xinchengchexuan.components.XccxNetworkImage
import com.syteno.xinchengchexuan.design.xccxInk
import com.syteno.xinchengchexuan.design.xccxOrangeSoft

private class ConversationMessageItemContent(
    private val items: List<Any?>,
    private val imageLoader: ImageLoader,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if the index is outside items or if the item there is not a TencentImMessage.
        val message = items[index] as TencentImMessage
        // Own messages are aligned to the end, others to the start.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (message.isSelf) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Reading it once into a local lets the isNullOrBlank check below narrow it to a
            // non-null String for the image call.
            val imageUrl = message.imageUrl
            // Bubbles are at most 280 dp wide with 9 dp inner padding and 14 dp rounded corners;
            // own messages get the soft orange fill and others get white.
            val bubbleModifier = Modifier
                .widthIn(max = 280.dp)
                .background(
                    if (message.isSelf) xccxOrangeSoft else Color.White,
                    RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 9.dp, vertical = 9.dp)
            if (message.type == TencentImMessageType.IMAGE && !imageUrl.isNullOrBlank()) {
                // The image adds a 260 dp height cap and 10 dp corner clipping to the shared
                // bubble styling; Crop trims the picture's edges so it fills those bounds.
                XccxNetworkImage(
                    imageUrl = imageUrl,
                    imageLoader = imageLoader,
                    contentDescription = "聊天图片",
                    modifier = bubbleModifier
                        .heightIn(max = 260.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Text bubbles have no height cap, so long text wraps within the 280 dp width and
                // grows downward.
                Text(
                    text = message.text,
                    modifier = bubbleModifier,
                    color = xccxInk,
                    fontSize = 14.sp,
                )
            }
        }
    }
}
