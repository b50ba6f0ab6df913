/*
 * Settings for this board: its address, a legacy compatibility flag and the DCM1P serial port
 * path.
 */
package com.syravio.temon_mainboard.boards.m2301_wz_dcm1p

data class M2301WzDcm1pConfig(
    val address: Int = 2,
    /** 是否启用旧的“只支持 M2301”兼容 */
    val legacyM2301Only: Boolean = false,
    /** DCM1P串口设备 */
    val dcm1pPort: String = "/dev/ttyS1"
)
