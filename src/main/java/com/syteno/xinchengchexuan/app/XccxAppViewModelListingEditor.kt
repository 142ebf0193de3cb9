package com.syteno.xinchengchexuan.app

import com.syteno.xinchengchexuan.XccxJson
import com.syteno.xinchengchexuan.model.MerchantListingDetail
import com.syteno.xinchengchexuan.model.Region
import com.syteno.xinchengchexuan.model.VehicleLicenseRecognition
import com.syteno.xinchengchexuan.model.VehicleLicenseRecognitionPayload
import com.syteno.xinchengchexuan.model.VehicleRecognitionResult
import com.syteno.xinchengchexuan.model.VehicleVinData
import com.syteno.xinchengchexuan.toJson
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

// A blocked VIN can't be published: its recognition is dropped with the notice, so another licence is needed.
internal fun XccxAppViewModel.dismissOnSaleVinOccupation() {
    mutableState.update {
        val editor = if (it.blockedOnSaleVinOccupation != null) it.listingEditor.copy(recognizedVehicle = null) else it.listingEditor
        it.copy(pendingOnSaleVinOccupation = null, blockedOnSaleVinOccupation = null, listingEditor = editor)
    }
}

// Picked photos are added up to maximumVehicleImageCount and start uploading at once.
internal fun XccxAppViewModel.selectVehicleImages(camera: Boolean) {
    val session = currentSession ?: return navigate(AppRoute.Login)
    pickListingImages(camera, multiple = true) { urls ->
        val room = maximumVehicleImageCount - mutableState.value.listingEditor.vehicleImages.size
        if (urls.size > room) showNotice("最多上传${maximumVehicleImageCount}张车辆图片")
        val added = urls.take(room.coerceAtLeast(0)).map(::VehicleImageState)
        mutableState.update {
            it.copy(isListingEditorDirty = true, listingEditor = it.listingEditor.copy(vehicleImages = it.listingEditor.vehicleImages + added))
        }
        scope.launch { uploadVehicleImagesBody(added, session) }
    }
}

// Attachments are added up to maximumVehicleAttachmentCount and start uploading at once.
internal fun XccxAppViewModel.selectVehicleAttachments(camera: Boolean) {
    val session = currentSession ?: return navigate(AppRoute.Login)
    pickListingImages(camera, multiple = true) { urls ->
        val room = maximumVehicleAttachmentCount - mutableState.value.listingEditor.vehicleAttachments.size
        if (urls.size > room) showNotice("最多上传${maximumVehicleAttachmentCount}张附件")
        val added = urls.take(room.coerceAtLeast(0)).map(::VehicleAttachmentState)
        mutableState.update {
            it.copy(isListingEditorDirty = true, listingEditor = it.listingEditor.copy(vehicleAttachments = it.listingEditor.vehicleAttachments + added))
        }
        scope.launch { uploadVehicleAttachmentsBlock(added, session) }
    }
}

internal fun XccxAppViewModel.removeVehicleAttachment(index: Int) {
    val attachments = mutableState.value.listingEditor.vehicleAttachments
    if (index !in attachments.indices) return
    mutableState.update { it.copy(isListingEditorDirty = true, listingEditor = it.listingEditor.copy(vehicleAttachments = attachments - attachments[index])) }
}

// One inspection report; a new one replaces the old. Its progress is null once it is up or failed.
internal fun XccxAppViewModel.selectVehicleInspectionReport(camera: Boolean) {
    val session = currentSession ?: return navigate(AppRoute.Login)
    pickListingImages(camera, multiple = false) { urls ->
        val preview = urls.first()
        fun report(url: String?, progress: Int?) = mutableState.update {
            if (it.listingEditor.vehicleReportPreviewUrl != preview) it
            else it.copy(listingEditor = it.listingEditor.copy(vehicleReportUrl = url, vehicleReportUploadProgress = progress))
        }
        mutableState.update {
            it.copy(isListingEditorDirty = true, listingEditor = it.listingEditor.copy(hasVehicleReport = true, vehicleReportPreviewUrl = preview))
        }
        report(null, 0)
        scope.launch {
            val bytes = avatarImageDataReader.read(preview)?.takeIf { it.isNotEmpty() }
            val result = if (bytes == null) null else repository.uploadVehicleInspectionReport(session.accessToken, AppImageUploadPayload(bytes, "image/jpeg")) {
                report(null, it.coerceIn(0, 100))
            }
            if (result is RepositoryResult.Success) return@launch report(result.data, null)
            report(null, null)
            showNotice((result as? RepositoryResult.Failure)?.message ?: "检测报告图片读取失败，请重新选择图片")
        }
    }
}

private fun XccxAppViewModel.pickListingImages(camera: Boolean, multiple: Boolean, onPicked: (List<String>) -> Unit) {
    val single = object : AvatarImagePickerCallback {
        override fun onPrepared(localPreviewUrl: String) = onPicked(listOf(localPreviewUrl))
        override fun onFailure(message: String) = showNotice(message)
    }
    when {
        camera -> avatarImagePicker.requestCamera(single)
        !multiple -> avatarImagePicker.requestPhotoLibrary(single)
        else -> avatarImagePicker.requestPhotoLibraryMultiple(object : AvatarImagePickerMultiCallback {
            override fun onPrepared(localPreviewUrls: List<String>) = onPicked(localPreviewUrls)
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

/**
 * A new listing starts empty; a listing being edited is loaded from the backend and filled in. The
 * drafts screen shows the draft saved on the device.
 */
internal fun XccxAppViewModel.openListingEditorRoute(route: AppRoute) {
    if (route == AppRoute.ListingDrafts) return mutableState.update { it.copy(savedListingDraft = readListingDraft()) }
    if (route !is AppRoute.ListingEditor) return
    mutableState.update {
        it.copy(listingEditor = ListingEditorState(editingListingId = route.listingId), isListingEditorDirty = false, pendingOnSaleVinOccupation = null, blockedOnSaleVinOccupation = null)
    }
    val listingId = route.listingId ?: return
    val session = currentSession ?: return
    scope.launch {
        when (val result = XccxAppViewModelMerchantListingDetailDetailResult(this@openListingEditorRoute, session, listingId)()) {
            is RepositoryResult.Success -> mutableState.update {
                if (it.listingEditor.editingListingId != listingId) it else it.copy(listingEditor = result.data.toListingEditorState(it.regions.contentOrEmpty()))
            }
            is RepositoryResult.Failure -> showNotice(result.message)
        }
    }
}

// The vehicle counts as recognised when the backend still knows its VIN result, so it needs no new licence photo.
private fun MerchantListingDetail.toListingEditorState(regions: List<Region>): ListingEditorState {
    val recognized = if (vin != null && vehicleResultId != null) {
        VehicleRecognitionResult(
            VehicleLicenseRecognition(vin, firstRegistrationMonth),
            VehicleVinData(vehicleResultId, vin, brandName.orEmpty(), seriesName.orEmpty(), modelName.orEmpty(), publicParametersJson = publicParametersJson ?: "{}", reused = true),
        )
    } else null
    val uploaded = imageUrls.map { VehicleImageState(it, uploadedUrl = it, uploadProgress = null) }
    return ListingEditorState(
        title = title,
        priceWan = formatListingPriceWan(priceCent),
        acquisitionCostWan = acquisitionCostCent?.let(::formatListingPriceWan).orEmpty(),
        registrationMonth = firstRegistrationMonth.orEmpty(),
        mileageKm = mileageKm?.let { (it / 10000.0).toString().removeSuffix(".0") }.orEmpty(),
        region = listOfNotNull(regions.firstOrNull { it.code == provinceCode }?.name, regions.firstOrNull { it.code == cityCode }?.name).joinToString(" "),
        provinceCode = provinceCode,
        cityCode = cityCode,
        transferCount = (transferCount ?: 0).toString(),
        conditionDescription = conditionDescription.orEmpty(),
        energyType = energyType ?: recognized?.listingEnergyType().orEmpty(),
        transmissionType = transmissionType ?: recognized?.listingTransmissionType().orEmpty(),
        recognizedVehicle = recognized,
        editingListingId = listingId,
        vehicleAttributeSelections = vehicleAttributes,
        configurationHighlights = configurationHighlights.orEmpty(),
        vehicleImages = uploaded,
        vehicleAttachments = attachmentUrls.map { VehicleAttachmentState(it, uploadedUrl = it, uploadProgress = null) },
        hasVehicleReport = inspectionReportUrl != null,
        vehicleReportPreviewUrl = inspectionReportUrl,
        vehicleReportUrl = inspectionReportUrl,
        vehicleReportUploadProgress = null,
    )
}

private fun XccxAppViewModel.readListingDraft(): ListingEditorState? = runtimeInfo.readListingDraft()
    ?.let { runCatching { XccxJson.instance.decodeFromString(ListingEditorState.serializer(), it) }.getOrNull() }

// One draft is kept on the device; saving again replaces it.
internal fun XccxAppViewModel.saveListingDraft() {
    val editor = mutableState.value.listingEditor.copy(isRecognizingVehicle = false, isSubmittingListing = false)
    runtimeInfo.writeListingDraft(editor.toJson())
    mutableState.update { it.copy(savedListingDraft = editor, isListingEditorDirty = false, showSaveListingDraftDialog = false) }
    showNotice("草稿已保存")
}

// The drafts screen is opened from the editor, so the restored draft is shown there.
internal fun XccxAppViewModel.applyListingDraft() {
    val draft = mutableState.value.savedListingDraft ?: return
    mutableState.update { it.copy(listingEditor = draft, isListingEditorDirty = false) }
    navigateBackImmediately()
}

internal fun XccxAppViewModel.deleteListingDraft() {
    runtimeInfo.clearListingDraft()
    mutableState.update { it.copy(savedListingDraft = null) }
    showNotice("草稿已删除")
}

/** Back from the editor with unsaved changes asks to save them as the draft or to discard them. */
internal fun XccxAppViewModel.holdBackForListingEditor(): Boolean {
    val state = mutableState.value
    if (state.route !is AppRoute.ListingEditor || !state.isListingEditorDirty) return false
    mutableState.update { it.copy(showSaveListingDraftDialog = true) }
    return true
}

internal fun XccxAppViewModel.discardListingChanges() {
    mutableState.update { it.copy(listingEditor = ListingEditorState(), isListingEditorDirty = false, showSaveListingDraftDialog = false) }
    navigateBackImmediately()
}
