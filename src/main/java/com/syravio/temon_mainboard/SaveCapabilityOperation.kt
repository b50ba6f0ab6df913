package com.syravio.temon_mainboard

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syravio.temon_mainboard.api.ApplyState
import com.syravio.temon_mainboard.api.CapabilityApplyResult
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardState
import com.syravio.temon_mainboard.core.BoardCapability
import com.syravio.temon_mainboard.core.BoardCommandResult
import com.syravio.temon_mainboard.core.EnvironmentConfig
import com.syravio.temon_mainboard.core.operationMessage

/**
 * Writes one capability's payload to the connected board ([applyCapability]) and, once the board
 * took it (SENT or DEFERRED), keeps it in the installation's environment ([EnvironmentConfig]
 * form): stored through [configStore] and shown in the Connected state. Written from its caller,
 * the environment page (TempSetActivity).
 */
suspend fun MainBoardController.saveCapability(
    capability: BoardCapability,
    payload: JsonObject,
    configStore: MainBoardConfigStore,
): CapabilityApplyResult {
    val connected = state.value as? MainBoardState.Connected
    val result = if (connected == null) BoardCommandResult.START_FAILED else applyCapability(capability, payload)
    if (connected == null || (result != BoardCommandResult.SENT && result != BoardCommandResult.DEFERRED)) {
        val message = if (connected == null) "主板未连接" else result.operationMessage().orEmpty()
        return CapabilityApplyResult(capability, ApplyState.FAILED, result.name, message)
    }
    val gson = Gson()
    val environment = runCatching { gson.fromJson(connected.installation.environment, EnvironmentConfig::class.java) }
        .getOrNull() ?: EnvironmentConfig()
    val installed = connected.installation.copy(
        environment = gson.toJsonTree(environment.withPayload(capability, payload)).asJsonObject,
    )
    val persisted = runSuspendCatching { configStore.replace(installed) }.isSuccess
    if (state.value == connected) _state.value = connected.copy(installation = installed)
    return CapabilityApplyResult(
        capability,
        ApplyState.APPLIED,
        message = result.operationMessage() ?: "已写入主板",
        persisted = persisted,
        payload = payload,
    )
}
