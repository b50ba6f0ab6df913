/*
 * Creates each handler by passing the device status, the fixed profile id and the codebook to
 * ProtocolStatusResolver.
 */
package unnamed

internal class ProfileCodebookFactory(
    private val profileId: String,
    private val codebook: VendCodebook
) : HandlerFactory {
    override fun createHandler(status: DeviceInfo, context: DecodeContext): MainBoardVendResult =
        ProtocolStatusResolver.resolve(status, profileId, codebook)
}
