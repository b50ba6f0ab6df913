/*
 * Wraps a protocol's hex check as a function value that takes a hex string.
 */
package unnamed

private class ProtocolHexValidator(
    private val protocol: CommandProtocol
) : (String) -> Boolean {
    override fun invoke(hex: String): Boolean = protocol.isValidHex(hex)
}
