/* Stand-in for Tencent push (TIMPush): the result callback of register/unregister. */
package com.tencent.qcloud.tim.push

abstract class TIMPushCallback<T> {
    abstract fun onSuccess(value: T?)
    abstract fun onError(code: Int, description: String?, extra: T?)
}
