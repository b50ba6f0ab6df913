/*
 * Single-method interface that builds a MainBoardVendResult from a ProtocolInfo and a Context2.
 */
package unnamed

fun interface HandlerFactory {
    fun createHandler(status: ProtocolInfo, context: Context2): MainBoardVendResult
}
