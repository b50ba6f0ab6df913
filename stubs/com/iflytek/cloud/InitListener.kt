// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud, not served): the synthesizer's init callback.
package com.iflytek.cloud

fun interface InitListener {
    fun onInit(code: Int)
}
