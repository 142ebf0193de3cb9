/* Stand-in for the Tencent atomicx core (io.trtc.tuikit.atomicxcore): the completion callback. */
package io.trtc.tuikit.atomicxcore.api

interface CompletionHandler {
    fun onSuccess()
    fun onFailure(code: Int, desc: String)
}
