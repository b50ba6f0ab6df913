/*
 * Carries one board vend callback outcome; code defaults to 0 on success and 3 otherwise.
 */
package com.syravio.temon_mainboard.core

/**
 * 主板出货回调的结果封装。
 */
data class BoardVendCallbackResult(
    val profileId: String,
    val channel: String,
    val success: Boolean,
    val code: Int = if (success) 0 else 3,
    val message: String = ""
) {
    fun matches(context: VendCommandContext): Boolean {
        // A null context profileId matches any profile, so only the channel must agree.
        if (context.profileId != null && profileId != context.profileId) {
            return false
        }
        return channel == context.channel
    }
}
