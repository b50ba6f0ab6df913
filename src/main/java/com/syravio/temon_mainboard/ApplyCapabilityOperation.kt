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
 * Writes one capability's payload (thermostat, light, basic) to the connected board through its
 * workflow, under the vend lock like [MainBoardController.execute]. Once the board took it (SENT or
 * DEFERRED), the payload is kept in the installation's environment ([EnvironmentConfig] form),
 * stored through [configStore] and shown in the Connected state. Written from its caller, the
 * environment page (TempSetActivity).
 */
suspend fun MainBoardController.applyCapability(
    capability: BoardCapability,
    payload: JsonObject,
    configStore: MainBoardConfigStore,
): CapabilityApplyResult {
    val active = session
    val connected = state.value as? MainBoardState.Connected
    if (active == null || connected == null) {
        return CapabilityApplyResult(capability, ApplyState.FAILED, BoardCommandResult.START_FAILED.name, "主板未连接")
    }
    val gson = Gson()
    val environment = runCatching { gson.fromJson(connected.installation.environment, EnvironmentConfig::class.java) }
        .getOrNull() ?: EnvironmentConfig()
    if (!vendMutex.tryLock()) {
        return CapabilityApplyResult(capability, ApplyState.FAILED, BoardCommandResult.COMMAND_RUNNING.name, BoardCommandResult.COMMAND_RUNNING.operationMessage()!!)
    }
    val result = try {
        runCatching {
            active.workflow.applyCapability(active.board, capability, payload, gson.toJsonTree(environment).asJsonObject)
        }.getOrElse { error ->
            BoardLog.e("MainBoardController", "Apply capability failed", error)
            BoardCommandResult.START_FAILED
        }
    } finally {
        vendMutex.unlock()
    }
    if (result != BoardCommandResult.SENT && result != BoardCommandResult.DEFERRED) {
        return CapabilityApplyResult(capability, ApplyState.FAILED, result.name, result.operationMessage().orEmpty())
    }
    val installed = connected.installation.copy(
        environment = gson.toJsonTree(environment.withPayload(capability, payload)).asJsonObject,
    )
    val persisted = runSuspendCatching { configStore.replace(installed) }.isSuccess
    if (session === active) _state.value = connected.copy(installation = installed)
    return CapabilityApplyResult(
        capability,
        ApplyState.APPLIED,
        message = result.operationMessage() ?: "已写入主板",
        persisted = persisted,
        payload = payload,
    )
}
