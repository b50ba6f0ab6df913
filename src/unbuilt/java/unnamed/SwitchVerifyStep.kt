/*
 * Describes an indexed frame step; the timeout defaults to 3000 ms and the port role to MAIN.
 */
package unnamed

data class SwitchVerifyStep(
    val index: Int,
    val frame: String,
    val timeoutMs: Long = 3_000L,
    val portRole: ScreenKind = ScreenKind.MAIN
)
