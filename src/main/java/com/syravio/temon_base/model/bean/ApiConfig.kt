/*
 * Generic data class that pairs a Class with a base URL, plus an optional retrofitName and
 * apiName; equality and hashing use all four values.
 */
package com.syravio.temon_base.model.bean

data class ApiConfig<T>(val apiClass: Class<T>, val baseUrl: String, val retrofitName: String? = null, val apiName: String? = null) {
    override fun toString(): String {
        return "ApiConfig(apiClass=${apiClass}, baseUrl=${baseUrl}, retrofitName=${retrofitName}, apiName=${apiName})"
    }
}
