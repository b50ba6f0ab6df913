/*
 * Contract for running a CommandPlan on a named port. The resolver overload by default resolves
 * only PortRole.MAIN and delegates to the port overload.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

interface BoardCommandExecutor {
    fun execute(port: String?, plan: CommandPlan): BoardCommandResult
    /**
     * 按端口角色解析端口后执行。
     *
     * - 默认只使用 MAIN 角色对应的端口；
     * - 多端口执行器应重写这个入口。
     */
    fun execute(portResolver: (PortRole) -> String?, plan: CommandPlan): BoardCommandResult = execute(portResolver(PortRole.MAIN), plan)
    fun unsupportedReason(plan: CommandPlan): String?
}
