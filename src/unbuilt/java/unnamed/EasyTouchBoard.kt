/*
 * Declares the EasyTouch board definition. It runs at 19200 baud, does not support a lift, and
 * supports a drop sensor and temperature. It offers both handshake-driven and poll-driven modes,
 * and each profile gets a fresh EasyTouchProtocol. The definition also holds the parameter limits
 * and a vend error codebook.
 */
package unnamed

object EasyTouchBoard {

    /**
     * The vend handler factory casts the protocol to EasyTouchProtocol. In the codebook, code 3
     * means drop not detected, codes 9 to 255 all map to an unknown board error, and codes 1, 2
     * and 4 to 8 come from codeEntries. Restored prices are limited to 0..65535 and restored
     * inventory to 0..255.
     */
    val value: BoardDefinition = boardDefinition(
        profile = boardProfile(
            "easy_touch",
            "EasyTouch",
            19200,
            BoardFeatures(
                supportsLift = false,
                supportsDropSensor = true,
                supportsTemperature = true,
            ),
            { EasyTouchProtocol() },
            frameFormat = FrameFormat.standard(),
            timing = BoardTiming.of(48, 6),
            polling = PollSettings(intervalMs = 10, retries = 0),
            driveModes = setOf(DriveMode.HANDSHAKE_DRIVEN, DriveMode.POLL_DRIVEN),
            vendHandlerFactory = { protocol -> EasyTouchVendHandler((protocol as EasyTouchProtocol).vendState()) },
        ),
        layout = EasyTouchLayout,
        limits = ParameterLimits(
            ranges = mapOf(
                "RESTORE_PRICE" to 0L..65535L,
                "RESTORE_INVENTORY" to 0L..255L,
            ),
        ),
        environment = EnvironmentSpec("easy_touch_environment"),
        callbackHandler = { DeferredCommandBoard() },
        codebook = boardVendCodebook(
            *codeEntries(1, 2, 4, 5, 6, 7, 8),
            3 to VendError.DROP_NOT_DETECTED,
            *(9..255).map { code -> code to VendError.BOARD_UNKNOWN_ERROR }.toTypedArray(),
            ignoredCodes = emptySet(),
        ),
        reinitHandler = ::BoardVendSession,
        retryDelayMs = 0L,
    )
}
