/*
 * Contract for running a CommandPlan on a board. Implementers must supply execute(port, plan) and
 * unsupportedReason; the other members default to no-ops or SENT.
 */
package com.syravio.temon_mainboard.core

interface BoardCommandExecutor {
    fun unsupportedReason(plan: CommandPlan): String?

    fun initialize(portResolver: (PortRole) -> String?): BoardCommandResult =
        BoardCommandResult.SENT

    /**
     * Calls the resolver-based overload, passes the result to onResult if one is given, then
     * returns that same result.
     */
    fun execute(
        portResolver: (PortRole) -> String?,
        plan: CommandPlan,
        onResult: ((BoardCommandResult) -> Unit)?
    ): BoardCommandResult {
        val result = execute(portResolver, plan)
        onResult?.invoke(result)
        return result
    }

    /**
     * Resolves only the MAIN port role; a null port is passed on unchanged.
     */
    fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult =
        execute(portResolver(PortRole.MAIN), plan)

    fun execute(port: String?, plan: CommandPlan): BoardCommandResult

    suspend fun awaitCompletion(): BoardCommandResult? = BoardCommandResult.SENT

    fun cancelActive() {}

    fun setInboundResponsesEnabled(enabled: Boolean) {}

    fun setBackgroundCommandsPaused(paused: Boolean) {}

    fun onVendFinished() {}

    fun shutdown() {}
}
