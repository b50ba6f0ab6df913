/*
 * Builds default Gson instances, creating a new one on every call. getGsonString returns the
 * literal "{}" whenever serialization throws.
 */
package com.syravio.temon_base.helper.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * 格式化小工具
 */
object FormatUtil {
    @JvmStatic
    fun gson(): Gson {
        return GsonBuilder().create()
    }

    fun getGsonString(obj: Any): String {
        return try {
            GsonBuilder().create().toJson(obj)
        } catch (t: Throwable) {
            t.printStackTrace()
            "{}"
        }
    }
}
