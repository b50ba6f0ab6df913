/*
 * Sets up one board session for the Fuji VSI board: a 9,600-baud, single-board profile with 150
 * channels and two drive modes, two named commands and a 10-second command timeout. The protocol
 * factory ignores its argument and creates a VsiDefault. The runtime factory casts its protocol to
 * VsiDefault, so it relies on getting the object the protocol factory made.
 */
package unnamed

object FujiDeviceProfile {
    val value = createBoardSession(
        profile = createProfile(
            id = "fuji_vsi",
            displayName = "Fuji VSI",
            baudRate = 9_600,
            capabilities = BoardCapabilities(hasDoorSensor = false, hasGoodSensor = true),
            channelPolicy = ChannelMappingPolicy.singleBoard(channelCount = 150),
            vendPolicy = BoardVendFlowPolicy(minClearanceMillis = 30),
            supportedDriveModes = setOf(VendDriveMode.HANDSHAKE_DRIVEN, VendDriveMode.POLL_DRIVEN),
            protocolFactory = { _ -> VsiDefault() },
            commandRuntimeFactory = { protocol -> VsiCommandRuntime(protocol as VsiDefault) },
        ),
        commandSet = BoardCommandSet(setOf("READ_VERSION", "FUJI_READ_DIAGNOSTICS")),
        diagnosticSource = DiagnosticSource("fuji_diagnostic"),
        vendCodebook = vendCodebookOf(
            *channelCodeEntries(*(0..255).filter { it != 1 }.toIntArray()),
            reservedCodes = setOf(1),
            excludedCodes = emptySet(),
        ),
        vendMapperFactory = ::CodebookVendMapper,
        commandTimeoutMillis = 10_000L,
    )
}
