// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud, not served): a synthesis error.
package com.iflytek.cloud

class SpeechError(val errorCode: Int, val errorDescription: String) : Exception(errorDescription) {
    fun getPlainDescription(withCode: Boolean): String =
        if (withCode) "$errorDescription.(错误码:$errorCode)" else errorDescription
}
