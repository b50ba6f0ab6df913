package com.syravio.temon_mainboard

import com.syravio.temon_mainboard.core.MainBoardProtocol
import com.syravio.temon_mainboard.core.SwitchVerifyStep

/**
 * 等待端口返回当前验证步骤的本地连接响应。
 */
private suspend fun MainBoardController.verifyActivePlanResponse(
    port: String,
    effectiveTimeoutMs: Long,
    protocol: MainBoardProtocol,
    step: SwitchVerifyStep
): Boolean = awaitFrame(port, effectiveTimeoutMs, protocol) { hex ->
    protocol.parseLocalConnectVerifyResponse(step.index, hex)
}
