/*
 * Holds version info and the expected app name, with defaults of a 600-second countdown and a
 * 10,000-millisecond download delay.
 */
package unnamed

import com.syravio.temon_base.model.bean.AppVersionBean

data class UpgradeRequest(
    val info: AppVersionBean,
    val expectedAppName: String,
    val countdownSeconds: Int = 600,
    val downloadDelayMillis: Long = 10_000L
)
