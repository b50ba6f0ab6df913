package unnamed

/**
 * Standard-protocol command runtime, using the default [ProtocolSettings].
 */
internal class FujiCommandRuntime(
    protocol: ProtocolSettings = ProtocolSettings()
) : FujiCommandRuntime2(
    protocol = protocol,
    tag = "FujiStdCommandRuntime"
)
