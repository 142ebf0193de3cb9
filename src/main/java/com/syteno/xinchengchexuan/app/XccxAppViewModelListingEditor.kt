package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.model.VehicleLicenseRecognitionPayload
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun XccxAppViewModel.updateListingEditor(value: ListingEditorState) {
    mutableState.update { it.copy(listingEditor = value, isListingEditorDirty = true) }
}

// The camera is opened for the licence only once its privacy notice has been accepted.
internal fun XccxAppViewModel.selectVehicleLicense(camera: Boolean) {
    if (camera && !mutableState.value.vehicleLicenseCameraPrivacyAccepted) {
        mutableState.update { it.copy(showVehicleLicenseCameraPrivacyDialog = true) }
        return
    }
    val session = currentSession ?: return navigate(AppRoute.Login)
    val callback = object : AvatarImagePickerCallback {
        override fun onPrepared(localPreviewUrl: String) {
            scope.launch { recognizeVehicleLicense(localPreviewUrl, session) }
        }
        override fun onFailure(message: String) = showNotice(message)
    }
    if (camera) avatarImagePicker.requestCamera(callback) else avatarImagePicker.requestPhotoLibrary(callback)
}

internal fun XccxAppViewModel.acceptVehicleLicenseCameraPrivacy() {
    mutableState.update { it.copy(vehicleLicenseCameraPrivacyAccepted = true, showVehicleLicenseCameraPrivacyDialog = false) }
    selectVehicleLicense(camera = true)
}

/**
 * Recognition fills the model, registration month, energy and gearbox; then a VIN already on sale
 * is shown: the merchant's own listing as a warning, another shop's as a block.
 */
private suspend fun XccxAppViewModel.recognizeVehicleLicense(localPreviewUrl: String, session: StoredAppSession) {
    val bytes = avatarImageDataReader.read(localPreviewUrl)
    if (bytes == null || bytes.isEmpty()) return showNotice("行驶证图片读取失败，请重新选择图片")
    mutableState.update { it.copy(listingEditor = it.listingEditor.copy(isRecognizingVehicle = true, licenseImagePreviewUrl = localPreviewUrl)) }
    val result = repository.recognizeVehicleLicense(session.accessToken, VehicleLicenseRecognitionPayload(encodeImageBase64(bytes)))
    if (result is RepositoryResult.Failure) {
        mutableState.update { it.copy(listingEditor = it.listingEditor.copy(isRecognizingVehicle = false)) }
        return showNotice(result.message)
    }
    val recognized = (result as RepositoryResult.Success).data.let {
        it.copy(vehicle = it.vehicle.copy(publicParametersJson = normalizeListingDisplacementJson(it.vehicle.publicParametersJson)))
    }
    val registration = normalizeListingRegistrationDate(recognized.license.registerDate)?.take(7)
    mutableState.update {
        val editor = it.listingEditor
        it.copy(
            isListingEditorDirty = true,
            listingEditor = editor.copy(
                isRecognizingVehicle = false,
                recognizedVehicle = recognized,
                title = with(recognized.vehicle) { listOf(brandName, seriesName, modelName).filter(String::isNotBlank).joinToString(" ") },
                registrationMonth = registration ?: editor.registrationMonth,
                registrationDateFromOcr = registration != null,
                energyType = recognized.listingEnergyType() ?: editor.energyType,
                transmissionType = recognized.listingTransmissionType() ?: editor.transmissionType,
            ),
        )
    }
    val occupation = (repository.findOnSaleVinOccupation(session.accessToken, recognized.license.vin) as? RepositoryResult.Success)?.data
    if (occupation?.occupied == true) {
        mutableState.update {
            if (occupation.listingId != null) it.copy(pendingOnSaleVinOccupation = occupation) else it.copy(blockedOnSaleVinOccupation = occupation)
        }
    }
}

internal fun XccxAppViewModel.dismissOnSaleVinOccupation() {
    mutableState.update { it.copy(pendingOnSaleVinOccupation = null, blockedOnSaleVinOccupation = null) }
}

// Picked photos are added up to maximumVehicleImageCount and start uploading at once.
internal fun XccxAppViewModel.selectVehicleImages(camera: Boolean) {
    val session = currentSession ?: return navigate(AppRoute.Login)
    fun add(urls: List<String>) {
        val room = maximumVehicleImageCount - mutableState.value.listingEditor.vehicleImages.size
        if (urls.size > room) showNotice("最多上传${maximumVehicleImageCount}张车辆图片")
        val added = urls.take(room.coerceAtLeast(0)).map(::VehicleImageState)
        mutableState.update {
            it.copy(isListingEditorDirty = true, listingEditor = it.listingEditor.copy(vehicleImages = it.listingEditor.vehicleImages + added))
        }
        scope.launch { uploadVehicleImagesBody(added, session) }
    }
    if (camera) {
        avatarImagePicker.requestCamera(object : AvatarImagePickerCallback {
            override fun onPrepared(localPreviewUrl: String) = add(listOf(localPreviewUrl))
            override fun onFailure(message: String) = showNotice(message)
        })
    } else {
        avatarImagePicker.requestPhotoLibraryMultiple(object : AvatarImagePickerMultiCallback {
            override fun onPrepared(localPreviewUrls: List<String>) = add(localPreviewUrls)
            override fun onFailure(message: String) = showNotice(message)
        })
    }
}

internal fun XccxAppViewModel.moveVehicleImage(from: Int, to: Int) {
    val images = mutableState.value.listingEditor.vehicleImages
    if (from !in images.indices || to !in images.indices) return
    val moved = images.toMutableList().apply { add(to, removeAt(from)) }
    mutableState.update { it.copy(isListingEditorDirty = true, listingEditor = it.listingEditor.copy(vehicleImages = moved)) }
}

internal fun XccxAppViewModel.removeVehicleImage(index: Int) {
    val images = mutableState.value.listingEditor.vehicleImages
    if (index !in images.indices) return
    mutableState.update { it.copy(isListingEditorDirty = true, listingEditor = it.listingEditor.copy(vehicleImages = images - images[index])) }
}

/**
 * Checks what the backend needs before the draft is written: a recognised vehicle, price, mileage,
 * the code's length and count limits, finished uploads and the accepted publish rules.
 */
internal fun XccxAppViewModel.requestSubmitListing() {
    val state = mutableState.value
    val editor = state.listingEditor
    if (editor.isSubmittingListing) return
    val session = currentSession ?: return navigate(AppRoute.Login)
    val recognized = editor.recognizedVehicle
    val problem = when {
        recognized == null -> "请先上传行驶证识别车辆"
        state.blockedOnSaleVinOccupation != null -> "该车辆已在其他商家在售，无法发布"
        editor.title.isBlank() -> "请填写车源标题"
        editor.priceWan.toDoubleOrNull()?.takeIf { it > 0 } == null -> "请填写正确的售价"
        editor.registrationMonth.isBlank() -> "请填写上牌时间"
        editor.mileageKm.toDoubleOrNull() == null -> "请填写表显里程"
        editor.energyType.isBlank() || editor.transmissionType.isBlank() -> "请选择能源类型和变速箱"
        editor.conditionDescription.trim().length < minimumListingConditionLength -> "车况描述至少需要${minimumListingConditionLength}个字"
        editor.conditionDescription.trim().length > maximumListingConditionLength -> "车况描述不能超过${maximumListingConditionLength}个字"
        editor.configurationHighlights.trim().length > maximumListingHighlightsLength -> "配置亮点不能超过${maximumListingHighlightsLength}个字"
        editor.vehicleImages.any { it.uploadedUrl == null } -> "请等待图片上传完成，或移除上传失败的图片"
        editor.vehicleImages.size < minimumListingVehicleImages -> "请至少上传${minimumListingVehicleImages}张车辆图片"
        editor.vehicleAttachments.any { it.uploadedUrl == null } || editor.vehicleReportUploadProgress != null -> "请等待资料上传完成"
        !editor.listingPublishRulesConfirmed -> "请先阅读并同意车源发布规则"
        else -> null
    }
    if (problem != null) return showNotice(problem)
    mutableState.update { it.copy(listingEditor = it.listingEditor.copy(isSubmittingListing = true)) }
    scope.launch { submitListing(mutableState.value.listingEditor, session, recognized!!, editor.energyType, editor.transmissionType) }
}
