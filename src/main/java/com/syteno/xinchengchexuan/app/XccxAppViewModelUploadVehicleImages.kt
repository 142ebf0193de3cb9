/*
 * Uploads the vehicle images a user picked for a listing one after another, reading each image's
 * bytes from its local preview URL and sending them with the session's access token. Progress
 * reports and the final result go into the listing editor's image list in the shared view-model
 * state, where entries are matched by local preview URL.
 */
package com.syteno.xinchengchexuan.app

import kotlinx.coroutines.flow.update

internal suspend fun XccxAppViewModel.uploadVehicleImagesBody(selectedImages: List<VehicleImageState>, session: StoredAppSession) {
        selectedImages.forEach { uploadState ->
            val bytes = avatarImageDataReader.read(uploadState.localPreviewUrl)
            // A missing or empty read marks only this image as failed, and return@forEach moves on
            // to the next image instead of ending the whole loop.
            if (bytes == null || bytes.isEmpty()) {
                failVehicleImageUpload(uploadState.localPreviewUrl, "车辆图片读取失败，请重新选择图片")
                return@forEach
            }
            // Every image is sent as image/jpeg. Progress is clamped to 0..100 before it is
            // stored, so a reported 130 becomes 100.
            when (val uploadResult = repository.uploadVehicleImage(
                accessToken = session.accessToken,
                image = AppImageUploadPayload(bytes, "image/jpeg"),
                onProgress = { progress ->
                    mutableState.update { current ->
                        current.copy(
                            listingEditor = current.listingEditor.copy(
                                vehicleImages = current.listingEditor.vehicleImages.map { item ->
                                    if (item.localPreviewUrl == uploadState.localPreviewUrl) item.copy(uploadProgress = progress.coerceIn(0, 100)) else item
                                },
                            ),
                        )
                    }
                },
            )) {
                // A finished upload stores the remote URL and clears the progress value.
                is RepositoryResult.Success -> mutableState.update { current ->
                    current.copy(
                        listingEditor = current.listingEditor.copy(
                            vehicleImages = current.listingEditor.vehicleImages.map { item ->
                                if (item.localPreviewUrl == uploadState.localPreviewUrl) item.copy(uploadedUrl = uploadResult.data, uploadProgress = null) else item
                            },
                        ),
                    )
                }

                is RepositoryResult.Failure -> {
                    // An error code starting with AUTH_ clears the stored session before this
                    // image is marked failed, and the loop still goes on to the remaining images.
                    if (uploadResult.code.startsWith("AUTH_")) sessionStore.clear()
                    failVehicleImageUpload(uploadState.localPreviewUrl, uploadResult.message)
                }
            }
        }
}
