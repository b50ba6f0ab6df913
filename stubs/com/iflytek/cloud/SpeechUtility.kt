// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud, not served): the SDK's process-wide handle.
// The stand-in needs no cloud login; it keeps the given "appid=..." parameters.
package com.iflytek.cloud

import android.content.Context

class SpeechUtility private constructor(val params: String) {
    fun destroy(): Boolean {
        if (instance === this) instance = null
        return true
    }

    companion object {
        @Volatile
        private var instance: SpeechUtility? = null

        @JvmStatic
        fun createUtility(context: Context, params: String): SpeechUtility? =
            SpeechUtility(params).also { instance = it }

        @JvmStatic
        fun getUtility(): SpeechUtility? = instance
    }
}
