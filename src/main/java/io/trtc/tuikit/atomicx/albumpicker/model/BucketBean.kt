/*
 * Holds one album bucket's name and its list of media entries.
 */
package io.trtc.tuikit.atomicx.albumpicker.model

data class BucketBean(
    var bucketName: String = "",
    var albumList: List<BaseBean> = emptyList()
)
