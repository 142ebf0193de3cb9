/*
 * Marks an album entry as an image; adds nothing to BaseBean.
 */
package io.trtc.tuikit.atomicx.albumpicker.model

class ImageBean : BaseBean()
