/*
 * Supplies two code tables from FaultMapBuilder.build, rebuilt on each call, and defaultMappings
 * just delegates. The board table uses codes 1–3 for motor faults, so one status means different
 * errors depending on the table. It passes no successCodes, leaving that to the builder's default.
 */
package unnamed

/**
 * 电机状态码 → 业务错误码 映射。
 */
object MotorErrorMappings {

    @JvmStatic
    fun defaultMappings(): VendCodebook = buildDefaultMappings()

    /**
     * Statuses 4–7 map to distinct errors and 0–3 count as success.
     */
    @JvmStatic
    fun buildDefaultMappings(): VendCodebook =
        FaultMapBuilder.build(
            faultErrors = arrayOf(
                4 to ErrorCode.DROP_NOT_DETECTED,
                5 to ErrorCode.MOTOR_OVERCURRENT,
                6 to ErrorCode.MOTOR_DISCONNECTED,
                7 to ErrorCode.MOTOR_NO_STOP_SIGNAL,
            ),
            successCodes = setOf(0, 1, 2, 3),
            unknownSuccessCodes = emptySet(),
        )

    /** 板级错误映射：4~7 统一归为板级未知错误。 */
    @JvmStatic
    fun boardErrorMappings(): VendCodebook =
        FaultMapBuilder.build(
            faultErrors = arrayOf(
                1 to ErrorCode.MOTOR_OVERCURRENT,
                2 to ErrorCode.MOTOR_DISCONNECTED,
                3 to ErrorCode.MOTOR_NO_STOP_SIGNAL,
                4 to ErrorCode.BOARD_UNKNOWN_ERROR,
                5 to ErrorCode.BOARD_UNKNOWN_ERROR,
                6 to ErrorCode.BOARD_UNKNOWN_ERROR,
                7 to ErrorCode.BOARD_UNKNOWN_ERROR,
            ),
            unknownSuccessCodes = emptySet(),
        )
}
