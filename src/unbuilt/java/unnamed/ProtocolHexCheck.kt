/*
 * Adapts a protocol's hex validity test into a plain String-to-Boolean function.
 */
package unnamed

private class ProtocolHexCheck(
    private val protocol: CommandProtocol
) : (String) -> Boolean {
    override fun invoke(hex: String): Boolean = protocol.isValidHex(hex)
}
