package unnamed

/**
 * 板型能力开关。
 *
 * - [vend]：是否支持出货流程
 * - [deviceDoor]：是否支持机器门状态显示
 * - [switchOutput]：是否支持开关量控制输出配置
 * - [pickupLock]：是否支持取物柜锁
 * - [lightControl]：是否支持机器照明控制
 * - [onboardTemp]：是否支持机器内置温控设置
 * - [onboardTempConfig]：是否支持内置温控单元配置入口
 * - [restart]：是否支持板卡重启配置
 */
data class BoardCapabilities(
    val vend: Boolean = true,
    val deviceDoor: Boolean = true,
    val switchOutput: Boolean = false,
    val pickupLock: Boolean = false,
    val lightControl: Boolean = false,
    val onboardTemp: Boolean = false,
    val onboardTempConfig: Boolean = false,
    val restart: Boolean = false
)
