/*
 * Switch request with nullable profile and port; both flags default false and msgId zero.
 */
package com.syravio.temon_base.helper.serial

data class MainBoardSwitchRequest(
    val profileId: String?,
    val port: String?,
    val baudRate: Int,
    val autoDetectPort: Boolean = false,
    val m102Encrypted: Boolean = false,
    val msgId: Long = 0L
)
