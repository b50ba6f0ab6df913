package com.syravio.temon_base.model.bean

/**
 * 首页设备状态枚举，与整型状态码一一对应。
 */
enum class HomeDeviceStatus(val wireCode: Int) {
    /** 初始状态：设备状态尚未获取 */
    NOT_FETCHED(-1),
    /** 禁用状态，服务端返回 0 */
    DISABLED(0),
    /** 启用状态，服务端返回 1 */
    ENABLED(1),
    /** 未发现状态，服务端返回 2 */
    NOT_FOUND(2);

    /**
     * Codes outside -1..2 return null rather than NOT_FETCHED, so each caller chooses its own
     * fallback.
     */
    companion object {
        /**
         * 根据服务端返回的整型字段解析为枚举，未匹配时返回 null。
         */
        fun fromWireCode(code: Int): HomeDeviceStatus? = values().firstOrNull { it.wireCode == code }
    }
}
