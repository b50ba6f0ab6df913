/*
 * Turns a protocol status into a vend result by its state code. 0x00 and 0x01 give RUNNING, 0x02
 * defers to ProtocolStatusResolver with the profile and codebook, and any other code gives
 * UNKNOWN.
 */
package unnamed

internal class StatusMapper2(
    private val profileId: String,
    private val codebook: VendCodebook,
) : HandlerFactory {

    override fun createHandler(status: ProtocolInfo, context: Context2): MainBoardVendResult {
        return when (status.protocolStateCode) {
            0x00, 0x01 -> MainBoardVendResult(OperationStatus.RUNNING, status.channelNo, status.protocolCode)
            0x02 -> ProtocolStatusResolver.resolve(status, profileId, codebook)
            else -> MainBoardVendResult(OperationStatus.UNKNOWN, status.channelNo, status.protocolCode)
        }
    }
}
