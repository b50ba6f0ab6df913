/*
 * Pairs an optional message id with the board configuration it carries.
 */
package unnamed

data class EcptRequest(
    val msgId: Long?,
    val boardConfig: ConfigData,
)
