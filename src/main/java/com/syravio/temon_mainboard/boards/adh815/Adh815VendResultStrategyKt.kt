/*
 * Defines the two ADH815 error codebooks. The same number maps to different faults in each: for
 * example, 4 is DROP_NOT_DETECTED when drop detection is on, but BOARD_UNKNOWN_ERROR in the motor
 * table.
 */
@file:JvmName("Adh815VendResultStrategyKt")

package com.syravio.temon_mainboard.boards.adh815

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_mainboard.boards.vendCodebook
import com.syravio.temon_mainboard.core.BoardVendCodebook

/**
 * ADH815 掉货检测开启时的错误码表。
 */
internal fun adh815DropDetectionCodebook(): BoardVendCodebook {
    // In this table codes 0 through 3 count as success, and no code is treated as still running.
    return vendCodebook(
        4 to VendErrorCode.DROP_NOT_DETECTED,
        5 to VendErrorCode.MOTOR_OVERCURRENT,
        6 to VendErrorCode.MOTOR_DISCONNECTED,
        7 to VendErrorCode.MOTOR_NO_STOP_SIGNAL,
        successCodes = setOf(0, 1, 2, 3),
        runningCodes = emptySet(),
    )
}

/**
 * ADH815 传统电机错误码表。
 */
fun adh815MotorCodebook(): BoardVendCodebook {
    // successCodes is omitted here, so the default of vendCodebook applies; there are no running
    // codes.
    return vendCodebook(
        1 to VendErrorCode.MOTOR_OVERCURRENT,
        2 to VendErrorCode.MOTOR_DISCONNECTED,
        3 to VendErrorCode.MOTOR_NO_STOP_SIGNAL,
        4 to VendErrorCode.BOARD_UNKNOWN_ERROR,
        5 to VendErrorCode.BOARD_UNKNOWN_ERROR,
        6 to VendErrorCode.BOARD_UNKNOWN_ERROR,
        7 to VendErrorCode.BOARD_UNKNOWN_ERROR,
        runningCodes = emptySet(),
    )
}
