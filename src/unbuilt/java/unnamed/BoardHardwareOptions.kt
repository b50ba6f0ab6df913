/*
 * Holds one board's hardware option flags as an immutable data class. It has six base switches
 * with no defaults, five extension switches that default to false, and a light device mode that
 * defaults to LIGHT_CURTAIN. The companion adds constants and a factory for all-off options.
 */
package unnamed

/**
 * 货道硬件选项配置
 */
data class BoardHardwareOptions(
    // 基础选项
    val channelType: Boolean,
    val lightType: Boolean,
    val dcLock: Boolean,
    val runMode: Boolean,
    val reverseWiring: Boolean,
    val boardCapacity: Boolean,

    // 扩展选项
    val m102Config: Boolean = false,
    val m102Encryption: Boolean = false,
    val m102MicroSwitchDelay: Boolean = false,
    val adh815Config: Boolean = false,
    val tcnConfig: Boolean = false,

    val lightTypeMode: LightDevice = LightDevice.LIGHT_CURTAIN
) {
    companion object {
        // 运行模式范围
        private val M102_RUN_MODE_RANGE = ByteRange(0, 10)

        // M102微动延时默认值
        const val DEFAULT_M102_MICRO_SWITCH_DELAY = 10

        /**
         * Only the six base flags are given, so the extension flags take their false defaults.
         * Each call builds a new instance.
         */
        fun createDefault(): BoardHardwareOptions {
            return BoardHardwareOptions(
                channelType = false,
                lightType = false,
                dcLock = false,
                runMode = false,
                reverseWiring = false,
                boardCapacity = false,
                lightTypeMode = LightDevice.LIGHT_CURTAIN
            )
        }
    }
}
