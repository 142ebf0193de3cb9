/*
 * Lists the three serializable stages a share-preparation progress snapshot can report.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
enum class SharePreparationStage {
    DOWNLOADING,
    WATERMARKING,
    PREPARING_MESSAGE,
}
