/*
 * Maps a ProtocolInfo state code to a MainBoardVendResult. Codes 0 and 1 mean running. Code 2 is
 * resolved through ProtocolStatusResolver, using the default drop-detection codebook when the
 * context option enables it and otherwise the injected motor codebook. Any other code is unknown.
 */
package unnamed

class MotorStatusMapper(
    private val profileId: String,
    private val motorCodebook: VendCodebook
) : HandlerFactory {
    private val dropDetectionCodebook = defaultMappings()

    fun toStatusResult(status: ProtocolInfo, state: OperationStatus): MainBoardVendResult =
        MainBoardVendResult(state, status.channelNo, status.protocolCode)

    override fun createHandler(status: ProtocolInfo, context: Context2): MainBoardVendResult =
        when (status.protocolStateCode) {
            0x00, 0x01 -> toStatusResult(status, OperationStatus.RUNNING)
            0x02 -> {
                val mapping = if (context.options.isDropDetectionEnabled) dropDetectionCodebook else motorCodebook
                ProtocolStatusResolver.resolve(status, profileId, mapping)
            }

            else -> toStatusResult(status, OperationStatus.UNKNOWN)
        }
}
