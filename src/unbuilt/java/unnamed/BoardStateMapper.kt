/*
 * Wraps a protocol in a command runtime; any protocol that is not a Kkit808CommandFactory makes
 * the cast throw.
 */
package unnamed

object BoardStateMapper : (BoardProtocol) -> SendPort {
    override fun invoke(protocol: BoardProtocol): SendPort = Kkit808CommandRuntime(
        commandFactory = protocol as Kkit808CommandFactory
    )
}
