/*
 * Builds one board session description for the ADH815 board by passing a profile definition into
 * createBoardSession, along with an environment key, support factory, codebook and session
 * factory. The definition covers serial rates, capabilities, light config, channel mapping, the
 * vend timeout, drivers and hardware flags. Protocol adapters and support objects are passed as
 * lambdas rather than instances, so each call of a lambda yields a new object.
 */
package unnamed

/**
 * As a Kotlin object, this holds profile as one shared value; the default rate of 38400 is also
 * the first entry of baudRates.
 */
object Adh815Profile{
    /**
     * Built once, when the object is first accessed; each session is created through the
     * Adh815VendSession constructor reference.
     */
    val profile = createBoardSession(
        definition = createProfile(
            implId = "adh815_wrapped",
            displayName = "ADH815(新)",
            defaultBaudRate = 38400,
            baudRates = listOf(38400, 9600, 19200, 115200),
            capabilities = BoardCapabilities(
                onboardTemp = true,
                onboardTempConfig = true,
                lightControl = true
            ),
            extraConfig = BoardExtraConfigSpec.of(3, BoardConfigType.BOARD_LIGHT_CONFIG),
            protocolFactory = { ProtocolAdapter() },
            mappingPolicy = ChannelMappingPolicy.multiPortBank(100, 3),
            flowPolicy = BoardVendFlowPolicy(
                timeoutSeconds = 15,
            ),
            supportedDrivers = setOf(
                DriverCapability.WRAPPED_FRAME,
                DriverCapability.ADH815_CONFIG_AWARE
            ),
            hardwareOptions = BoardHardwareOptions(
                false,
                false,
                false,
                false,
                false,
                supportsCoilTestOutbound = true,
                supportsLiftSlot = true
            )
        ),
        environment = EnvironmentKey("adh_onboard_environment"),
        supportFactory = { Adh815Support() },
        codebook = Adh815Codebook.create(),
        sessionFactory = ::Adh815VendSession
    )
}
