/*
 * Immutable local board connect request; port auto-detection stays on unless turned off.
 */
package com.syravio.temon_base.helper.serial

import com.syravio.temon_base.model.bean.Serial

data class MainBoardLocalConnectRequest(
    val serial: Serial,
    val profileId: String,
    val autoDetectPort: Boolean = true
)
