/*
 * Defines the vend error codes, each pairing a numeric wire code with a default Chinese message.
 * fromWireCode maps a received number back to its constant. The codes are grouped by their
 * thousands digit.
 */
package com.syravio.temon_base.model.vend

/**
 * 出货错误码。
 *
 * [wireCode] 为数字错误码，[defaultMessage] 为默认错误描述。
 */
enum class VendErrorCode(
    val wireCode: Int,
    val defaultMessage: String,
) {
    /**
     * Codes in the 1000s cover the host-side vend flow: board connection, busy state,
     * configuration, channel routing, timeouts and the order queue.
     */
    BOARD_NOT_CONNECTED(1001, "主板未连接"),
    VEND_BUSY(1002, "已有出货任务正在执行"),
    INVALID_CONFIGURATION(1003, "主板配置无效"),
    CHANNEL_ROUTE_UNAVAILABLE(1004, "货道未配置对应主板串口"),
    SESSION_CHANGED(1005, "主板连接已切换"),
    RESULT_TIMEOUT(1006, "出货结果超时"),
    INTERNAL_ERROR(1007, "出货流程异常"),
    ORDER_QUEUE_FULL(1008, "出货订单队列已满"),

    COMMAND_UNSUPPORTED(2001, "当前主板不支持出货指令"),
    SDK_REQUIRED(2002, "当前协议缺少SDK"),
    INVALID_COMMAND(2003, "出货指令参数无效"),
    COMMAND_START_FAILED(2004, "出货指令启动失败"),
    COMMAND_REJECTED(2005, "主板拒绝出货指令"),
    NO_ACK(2006, "下位机未确认出货指令"),
    SEND_FAILED(2007, "出货指令发送失败"),
    INVALID_PRICE(2008, "Fuji 出货价格无效"),
    MACHINE_TYPE_UNSUPPORTED(2009, "已识别为 Fuji 咖啡机，不执行售货机操作"),

    MOTOR_OVERCURRENT(3001, "电机过流"),
    MOTOR_UNDERCURRENT(3002, "电机欠流"),
    MOTOR_TIMEOUT(3003, "电机运行超时"),
    MOTOR_DISCONNECTED(3004, "电机断线"),
    MOTOR_NO_STOP_SIGNAL(3005, "未检测到电机停止信号"),
    MICRO_SWITCH_NOT_TRIGGERED(3006, "微动开关未触发"),

    LOCK_NOT_OPEN(3101, "锁未打开"),
    LIFT_FAILURE(3102, "升降机故障"),
    PICKUP_DOOR_FAILURE(3103, "取货门故障"),
    BASKET_FAILURE(3104, "货篮检测故障"),

    LIGHT_SELF_TEST_FAILED(4001, "光幕自检失败"),
    DROP_NOT_DETECTED(4002, "未检测到商品掉落"),

    BOARD_REPORTED_FAILURE(9001, "主板报告出货失败"),
    BOARD_UNKNOWN_ERROR(9002, "主板返回未知错误"),
    ;

    companion object {
        /**
         * Scans the constants in declaration order and returns the first whose wireCode matches.
         * An unlisted number such as 1234 yields null, not a fallback like BOARD_UNKNOWN_ERROR.
         */
        fun fromWireCode(code: Int): VendErrorCode? {
            return values().firstOrNull { it.wireCode == code }
        }
    }
}
