/*
 * Assembles one board definition per key variant: a driver capability set, a profile descriptor
 * (baud rates, channel mapping, vend timeout, hardware flags, protocol and sender factories), then
 * a definition that adds run-mode labels, a fault-code table and a status mapper factory.
 * createConfig always goes through KkitB1. Variants therefore differ only in display name, profile
 * id, the encrypted capability and the variant handed to the command factory.
 */
package unnamed

object BoardConfigFactory {
    fun createConfig(variant: KeyVariant): BoardDefinition = KkitB1(variant)

    fun KkitB1(variant: KeyVariant): BoardDefinition {
        // ENCRYPTED adds ENCRYPTED_PROTOCOL, and every variant also gets the four capabilities
        // below.
        val driverFeatures = buildSet {
            if (variant == KeyVariant.ENCRYPTED) {
                add(DriverCapability.ENCRYPTED_PROTOCOL)
            }
            addAll(
                setOf(
                    DriverCapability.HANDSHAKE_DRIVEN,
                    DriverCapability.POLL_DRIVEN,
                    DriverCapability.EXTENSION_BOARD_CAPABLE,
                    DriverCapability.RUN_MODE_AWARE
                )
            )
        }
        // The default baud rate is 9_600, with 115_200 also offered. The capabilities switch
        // deviceDoor off and restart on and keep all other BoardCapabilities defaults.
        val descriptor = createProfile(
            variant.displayName(),
            variant.profileId(),
            9_600,
            BoardCapabilities(
                deviceDoor = false,
                restart = true
            ),
            PortResolver(variant),
            listOf(9_600, 115_200),
            channelPolicy = ChannelMappingPolicy.multiAddress(100, 5),
            vendFlowPolicy = BoardVendFlowPolicy(vendTimeoutSeconds = 15),
            driverFeatures = driverFeatures,
            hardware = BoardHardwareOptions(false, true, false, true, false, false),
            sessionSender = BoardStateMapper
        )
        // Nine run-mode labels are passed together with 5. Fault codes 4 and 5 both map to
        // LIFT_FAILURE, and 6 and 7 both map to PICKUP_DOOR_FAILURE.
        return createDefinition(
            descriptor,
            buildRunModeSettings(
                5,
                listOf(
                    "不修改",
                    "60两线弹射+40电磁锁",
                    "100电磁锁",
                    "100两线弹射",
                    "60三线电机40电磁锁-1",
                    "60三线电机40电磁锁-2",
                    "60三线电机40电磁锁-3",
                    "60三线电机40电磁锁-4",
                    "100D"
                )
            ),
            adapterFactory = DefaultStateFactory,
            faultCodeMap = buildFaultMap(
                1 to ErrorCode.MOTOR_OVERCURRENT,
                2 to ErrorCode.MOTOR_DISCONNECTED,
                3 to ErrorCode.MOTOR_NO_STOP_SIGNAL,
                4 to ErrorCode.LIFT_FAILURE,
                5 to ErrorCode.LIFT_FAILURE,
                6 to ErrorCode.PICKUP_DOOR_FAILURE,
                7 to ErrorCode.PICKUP_DOOR_FAILURE,
                8 to ErrorCode.BASKET_FAILURE,
                overrides = emptySet()
            ),
            statusMapperFactory = BoardVendCodebookFactory
        )
    }

    private class PortResolver(private val variant: KeyVariant) : (SerialDevice?) -> BoardProtocol {
        override fun invoke(serialDevice: SerialDevice?): BoardProtocol {
            // Only a positive device rate is used. A null device, a null rate, 0 or a negative
            // value all fall back to 9_600.
            val baudRate = serialDevice?.baudRate?.takeIf { it > 0 } ?: 9_600
            return Kkit808CommandFactory(
                defaultBaudRate = baudRate,
                keyVariant = variant
            )
        }
    }
}
