package io.trtc.tuikit.atomicx.messagelist.viewmodels

import io.trtc.tuikit.atomicx.imageviewer.ImageElement
import io.trtc.tuikit.atomicx.imageviewer.ImageViewer

import kotlin.jvm.internal.Ref

internal class ShowImageDataCoroutine(val dataList: List<ImageElement>, val initData: Ref.ObjectRef<ImageElement>) {
operator fun invoke() {
// The index is taken in the reversed list the viewer shows; indexOf returns -1 when
// initData.element is not in dataList.
dataList.reversed().let { images -> ImageViewer.view(images, images.indexOf(initData.element)) }
}
}
