/*
 * Serializable snapshot that pairs a share-preparation stage with its completed and total counts.
 */
package com.syteno.xinchengchexuan.model

import kotlinx.serialization.Serializable

@Serializable
data class SharePreparationProgress(
    val stage: SharePreparationStage,
    val completed: Int,
    val total: Int,
)
