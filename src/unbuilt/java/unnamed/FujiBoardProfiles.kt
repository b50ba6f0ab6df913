/*
 * Builds one fixed board session for the Fuji Standard profile when the object initialises, and
 * get returns that same instance on every call.
 */
package unnamed

object FujiBoardProfiles {
    /**
     * The codebook gets codes 0 to 255 except 1 as entries, with 1 passed as reserved, so 255
     * codes are listed. The command policy names two commands, and the runtime factory casts its
     * protocol argument to BoardProtocolSettings, which throws for any other type.
     */
    private val definition = createBoardSession(
        profile = createBoardProfile(
            id = "fuji_std",
            displayName = "Fuji Standard",
            defaultBaud = 9600,
            capabilities = BoardCapabilities(
                canReadChannelLevel = false,
                canReadStatus = true
            ),
            buildProtocolSettings = { _ -> BoardProtocolSettings() },
            channelMappingPolicy = ChannelMappingPolicy.singleBoard(defaultCapacity = 150),
            vendFlowPolicy = BoardVendFlowPolicy(runtimeCompletionBufferSeconds = 30),
            commandRuntimeFactory = { protocol ->
                FujiCommandRuntime(protocol as BoardProtocolSettings)
            },
            driverCapabilities = setOf(DriverCapability.HANDSHAKE_DRIVEN, DriverCapability.POLL_DRIVEN)
        ),
        commandPolicy = BoardCommandPolicy(setOf("READ_VERSION", "FUJI_READ_DIAGNOSTICS")),
        diagnosticsEditor = DiagnosticsEditorSpec("fuji_diagnostic"),
        codebook = vendCodebook(
            *vendCodeEntries(*(0..255).filter { it != 1 }.toIntArray()),
            reservedCodes = setOf(1),
            disabledCodes = emptySet()
        ),
        vendEncoderFactory = ::FujiVendEncoder,
        monitorIntervalMs = 10000
    )

    fun get(): BoardSession2 = definition
}
