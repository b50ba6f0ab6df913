/*
 * Holds addressing and options for one spring operation: channels, cabinet, coil, slot, board
 * group, port role and drop check.
 */
package com.syravio.temon_mainboard.boards.zj_tcn_sd.protocol

import com.syravio.temon_mainboard.core.PortRole

data class ZjTcnSdSpringOperation(
    val callbackChannel: String,
    val channel: Int,
    val cabinetIndex: Int,
    val vendorCoilId: Int,
    val localSlot: Int,
    val boardGroup: Int,
    val portRole: PortRole,
    val dropCheck: Boolean,
)
