/*
 * Defines the board profile for one serial board type: 9600 baud, channels up to 255, one vend
 * attempt with no retries, and both handshake and poll result modes. The base definition from
 * BoardSettings2.define goes to withOverrides together with a fault map and a zero result delay.
 * Both factory objects ignore their argument and build a new driver or command runtime on each
 * call.
 */
package unnamed

object ChuanyiBoardProfile {
    object ChuanyiFrameFactory : (SerialDevice?) -> BoardProtocol {
        override fun invoke(sendFrame: SerialDevice?): BoardProtocol = ChuanyiDriver()
    }

    object ChuanyiResponseFactory : (BoardProtocol) -> SendPort {
        override fun invoke(frame: BoardProtocol): SendPort = ChuanyiCommandRuntime()
    }

    val profile: BoardDefinition = BoardSettings2.withOverrides(
        BoardSettings2.define(
            id = "chuanyi",
            displayName = "广州睿烨（传易）",
            baudRate = 9600,
            runtimePolicy = BoardRuntimePolicy(
                canUseSyntheticSuccessForActivation = false
            ),
            createProtocol = ChuanyiFrameFactory,
            capabilityLimits = ChannelMappingPolicy.ofRange(
                channelCount = 255,
                note = "单字节货道号，范围1-255"
            ),
            vendPolicy = BoardVendFlowPolicy(
                retryCount = 0,
                maxAttempts = 1
            ),
            resultModes = setOf(VendResultMode.HANDSHAKE_DRIVEN, VendResultMode.POLL_DRIVEN),
            createSendPort = ChuanyiResponseFactory
        ),
        faultMap = FaultMapBuilder.build(
            arrayOf(
                0x02 to ErrorCode.BOARD_REPORTED_FAILURE,
                0x03 to ErrorCode.DROP_NOT_DETECTED,
                0x100 to ErrorCode.NO_ACK,
                0x101 to ErrorCode.RESULT_TIMEOUT,
                0x102 to ErrorCode.SEND_FAILED
            ),
            setOf(0x01),
            emptySet()
        ),
        resultDelayMs = 0L
    )
}
