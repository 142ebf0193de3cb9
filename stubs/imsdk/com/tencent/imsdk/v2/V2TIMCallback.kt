/* Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2): the callback types. */
package com.tencent.imsdk.v2

interface V2TIMCallback {
    fun onSuccess()
    fun onError(code: Int, desc: String?)
}

interface V2TIMValueCallback<T> {
    fun onSuccess(t: T?)
    fun onError(code: Int, desc: String?)
}

interface V2TIMSendCallback<T> : V2TIMValueCallback<T> {
    fun onProgress(progress: Int)
}
