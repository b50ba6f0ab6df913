/*
 * Holds the serial connection settings for the M2301 WZ DCM1P board, with its board-specific
 * config kept alongside the shared BoardSerialSettings fields.
 */
package com.syravio.temon_mainboard.boards.m2301_wz_dcm1p

import com.syravio.temon_mainboard.api.BoardSerialSettings

data class M2301WzDcm1pSerialSettings(
    override var driverId: String? = null,
    override var displayName: String? = null,
    override var port: String? = null,
    override var baudRate: Int = 9600,
    override var encrypted: Boolean = false,
    val config: M2301WzDcm1pConfig = M2301WzDcm1pConfig()
) : BoardSerialSettings
