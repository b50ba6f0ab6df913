/*
 * Defines how board status codes map to vend outcomes through success, running and failure groups
 * plus an unknown-code policy, and checks at construction that no code sits in two groups.
 */
package com.syravio.temon_mainboard.core

import com.syravio.temon_base.model.vend.VendErrorCode
import com.syravio.temon_base.model.vend.VendFailure

/**
 * 主板出货状态码语义。
 *
 * 原则：
 * 1. 成功、失败、运行中的状态码必须互不重叠；
 * 2. 未知码处理策略可配置。
 */
data class BoardVendCodebook(
    val successCodes: Set<Int>,
    val runningCodes: Set<Int>,
    val failureMappings: Map<Int, VendErrorCode>,
    val unknownPolicy: UnknownVendCodePolicy
) {
    init {
        // Any failed check throws IllegalArgumentException, for example code 2 listed in both
        // successCodes and runningCodes.
        require(successCodes.isNotEmpty())
        require(successCodes.intersect(runningCodes).isEmpty())
        require(successCodes.intersect(failureMappings.keys).isEmpty())
        require(runningCodes.intersect(failureMappings.keys).isEmpty())
    }

    fun explicitFailure(protocolCode: Int, profileId: String, message: String): VendFailure {
        // An explicitly reported failure always yields a VendFailure, with BOARD_REPORTED_FAILURE
        // for unmapped codes.
        val mapped = failureMappings[protocolCode] ?: VendErrorCode.BOARD_REPORTED_FAILURE
        return VendFailure(
            vendErrorCode = mapped,
            protocolCode = protocolCode,
            profileId = profileId,
            message = message
        )
    }

    fun failureFor(resultCode: Int, profileId: String): VendFailure? {
        // Returns null for any code without a failure mapping, including success and running
        // codes.
        val mapped = failureMappings[resultCode] ?: return null
        return VendFailure(
            vendErrorCode = mapped,
            protocolCode = resultCode,
            profileId = profileId
        )
    }
}
