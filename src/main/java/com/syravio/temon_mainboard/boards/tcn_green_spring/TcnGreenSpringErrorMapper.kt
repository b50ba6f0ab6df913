/*
 * Turns one numeric result code reported by the board into a VendFailure that carries an error
 * category, the raw code, the profile id and a Chinese message for that code.
 */
package com.syravio.temon_mainboard.boards.tcn_green_spring

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure

object TcnGreenSpringErrorMapper {
    fun failure(profileId: String, protocolCode: Int): VendFailure {
        val code = when (protocolCode) {
            0x04 -> VendErrorCode.DROP_NOT_DETECTED
            in 0x30..0x33 -> VendErrorCode.MOTOR_OVERCURRENT
            in 0x40..0x43 -> VendErrorCode.MOTOR_DISCONNECTED
            0x50 -> VendErrorCode.MOTOR_TIMEOUT
            0x51 -> VendErrorCode.RESULT_TIMEOUT
            0x53 -> VendErrorCode.BOARD_REPORTED_FAILURE
            0x54, 0x56 -> VendErrorCode.INVALID_COMMAND
            // 0xFF is listed here but not in the definition's codebook. Any other unlisted code,
            // such as 0x20, becomes BOARD_REPORTED_FAILURE.
            0xFF -> VendErrorCode.BOARD_UNKNOWN_ERROR
            else -> VendErrorCode.BOARD_REPORTED_FAILURE
        }
        // For range codes the phase is the offset from the range base, so 0x32 gives 电机短路，相位2.
        // Codes without their own text, such as 0x04 or 0xFF, use the category's defaultMessage.
        val message = when (protocolCode) {
            in 0x30..0x33 -> "电机短路，相位${protocolCode - 0x30}"
            in 0x40..0x43 -> "电机开路，相位${protocolCode - 0x40}"
            0x51 -> "主板通信超时"
            0x53 -> "主板报告校验错误"
            0x54 -> "主板报告地址错误"
            0x56 -> "货道不存在"
            else -> code.defaultMessage
        }
        return VendFailure(vendErrorCode = code, protocolCode = protocolCode, profileId = profileId, message = message)
    }
}
