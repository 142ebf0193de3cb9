/*
 * Uploads each selected vehicle attachment one after another: it reads the local image bytes,
 * sends them through the repository, and writes progress and then the uploaded URL into the
 * listing editor state. Entries are matched by localPreviewUrl. Read errors and repository
 * failures are passed to failVehicleAttachmentUpload, and the loop then continues with the next
 * attachment.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.coroutines.flow.update

internal suspend fun XccxAppViewModel.uploadVehicleAttachmentsBlock(
    selectedAttachments: List<VehicleAttachmentState>,
    session: StoredAppSession
) {
    selectedAttachments.forEach { attachment ->
        val readResult = avatarImageDataReader.read(attachment.localPreviewUrl)
        // A null result and an empty byte array are both treated as a failed read.
        val imageData = readResult?.takeIf { it.isNotEmpty() }
        if (imageData == null) {
            failVehicleAttachmentUpload(
                attachmentId = attachment.localPreviewUrl,
                message = "车辆资料图片读取失败，请重新选择图片"
            )
            // Returning from the forEach lambda skips only this attachment; the remaining ones are
            // still uploaded.
            return@forEach
        }
        when (val result = repository.uploadVehicleAttachment(
            session.accessToken,
            AppImageUploadPayload(bytes = imageData, contentType = "image/jpeg")
        ) { progress ->
            mutableState.update { current ->
                current.copy(
                    listingEditor = current.listingEditor.copy(
                        vehicleAttachments = current.listingEditor.vehicleAttachments.map {
                            if (it.localPreviewUrl == attachment.localPreviewUrl) {
                                // Progress is clamped before it is stored, so a reported 120
                                // becomes 100 and -5 becomes 0.
                                it.copy(uploadProgress = progress.coerceIn(0, 100))
                            } else {
                                it
                            }
                        }
                    )
                )
            }
        }) {
            is RepositoryResult.Success -> {
                mutableState.update { current ->
                    current.copy(
                        listingEditor = current.listingEditor.copy(
                            vehicleAttachments = current.listingEditor.vehicleAttachments.map {
                                // Every entry whose localPreviewUrl matches is updated, so entries
                                // sharing a preview URL all receive the same result.
                                if (it.localPreviewUrl == attachment.localPreviewUrl) {
                                    // Clearing uploadProgress to null while setting uploadedUrl
                                    // marks this attachment as uploaded.
                                    it.copy(
                                        uploadedUrl = result.data,
                                        uploadProgress = null
                                    )
                                } else {
                                    it
                                }
                            }
                        )
                    )
                }
            }
            is RepositoryResult.Failure -> {
                // A failure code starting with "AUTH_" also clears the stored session before the
                // error is reported; other codes leave the session in place.
                if (result.code.startsWith("AUTH_")) {
                    sessionStore.clear()
                }
                failVehicleAttachmentUpload(
                    attachmentId = attachment.localPreviewUrl,
                    message = result.message
                )
            }
        }
    }
}
