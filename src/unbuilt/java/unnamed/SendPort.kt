/*
 * Contract for sending command plans to ports resolved per ScreenKind; submitPlan runs submit and
 * passes the same status to the optional callback before returning it.
 */
package unnamed

interface SendPort {
    fun submit(
        portResolver: (ScreenKind) -> String?,
        plan: CommandPlan,
    ): SendStatus

    fun submitPlan(
        portResolver: (ScreenKind) -> String?,
        plan: CommandPlan,
        callback: ((SendStatus) -> Unit)?,
    ): SendStatus  {
        val status = submit(
            portResolver = portResolver,
            plan = plan,
        )
        callback?.invoke(status)
        return status
    }

    fun buildCommand(plan: CommandPlan): String?
    fun flush()

    /**
     * By default no work is done and SENT is reported.
     */
    suspend fun sendSuspend(): SendStatus {
        return SendStatus.SENT
    }

    fun shutdown()
}
