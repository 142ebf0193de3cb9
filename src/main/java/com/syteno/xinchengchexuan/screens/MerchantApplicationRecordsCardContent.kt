/*
 * Draws one merchant application record as a padded column: the store name, the submission time
 * with a status label, the storefront and optional license photos side by side, and the rejection
 * reason when there is one.
 */
package com.syteno.xinchengchexuan.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight

import coil3.ImageLoader

import com.syteno.xinchengchexuan.app.MerchantApplicationReviewSummary
import com.syteno.xinchengchexuan.components.XccxNetworkImage
import com.syteno.xinchengchexuan.design.XccxRadius
import com.syteno.xinchengchexuan.design.XccxSpacing

/**
 * Gets ColumnScope but places its own inner Column, so the parent column lays this out as a single
 * child.
 */
@Composable
internal fun ColumnScope.MerchantApplicationRecordContent(
    record: MerchantApplicationReviewSummary,
    imageLoader: ImageLoader
) {
    Column(
        modifier = Modifier.padding(XccxSpacing.md),
        verticalArrangement = Arrangement.spacedBy(XccxSpacing.xs)
    ) {
        Text(
            text = record.storeName,
            style = MaterialTheme.typography.titleMedium,
            color = MerchantApplyInk,
            fontWeight = FontWeight.Bold
        )
        // Keeps at most the first 19 characters of submittedAt and turns every 'T' into a space;
        // any status other than approved or rejected shows the in-review label.
        Text(
            text = record.submittedAt.take(19).replace('T', ' ') + " · " + when (record.status) {
                "approved" -> "审核通过"
                "rejected" -> "已驳回"
                else -> "审核中"
            },
            style = MaterialTheme.typography.bodySmall,
            color = MerchantApplyMuted
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(XccxSpacing.sm),
            verticalAlignment = Alignment.Top
        ) {
            // Both images use weight 1 and a 1.45 width-to-height ratio, so with no license the
            // storefront photo fills the row, and with one they split it evenly.
            XccxNetworkImage(
                record.storefrontPhotoUrl,
                imageLoader,
                Modifier
                    .weight(1f)
                    .aspectRatio(1.45f)
                    .clip(RoundedCornerShape(XccxRadius.card)),
                ContentScale.Crop,
                "门头照"
            )
            // A null or blank license URL skips the second image entirely.
            record.businessLicenseUrl?.takeIf { it.isNotBlank() }?.let { licenseUrl ->
                XccxNetworkImage(
                    licenseUrl,
                    imageLoader,
                    Modifier
                        .weight(1f)
                        .aspectRatio(1.45f)
                        .clip(RoundedCornerShape(XccxRadius.card)),
                    ContentScale.Crop,
                    "营业执照"
                )
            }
        }
        // The reason shows only for rejected records whose reviewReason is non-blank; it is
        // printed as is after the label.
        if (record.status == "rejected" && !record.reviewReason.isNullOrBlank()) {
            Text(
                text = "驳回理由：${record.reviewReason}",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFFB54735)
            )
        }
    }
}
