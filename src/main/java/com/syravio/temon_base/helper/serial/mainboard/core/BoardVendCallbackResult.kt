/*
 * Holds a vend callback outcome; code defaults to 0 on success and 3 on failure.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

data class BoardVendCallbackResult(
    val profileId: String,
    val channel: String,
    val success: Boolean,
    val code: Int = if (success) 0 else 3,
    val message: String = "",
) {
    fun matches(context: VendCommandContext): Boolean {
        // A null profileId in the context skips the profile check, leaving only the channel to
        // match.
        if (context.profileId != null && profileId != context.profileId) return false
        return channel == context.channel
    }
}
