/*
 * Wraps an outcome that holds either a value or an error message.
 */
package com.syravio.temon_mainboard.api

data class CodecResult<T>(val value: T?, val error: String?) {
    /**
     * A non-null value paired with an error still counts as a failure.
     */
    val isSuccess: Boolean
        get() = value != null && error == null

    companion object {
        fun <T> success(value: T): CodecResult<T> = CodecResult(value = value, error = null)
        fun <T> failure(error: String): CodecResult<T> = CodecResult(value = null, error = error)
    }
}
