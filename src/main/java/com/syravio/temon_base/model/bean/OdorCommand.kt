package com.syravio.temon_base.model.bean

import com.google.gson.JsonElement

/**
 * 柜门控制指令 DTO。
 *
 * @property doorNo 柜门编号。
 * @property actionType 操作指令，仅支持 `OPEN_MACHINE_DOOR` 或 `CLOSE_MACHINE_DOOR`。
 */
class OdorCommand : MqttBase() {
    /**
     * 保留原始 JsonElement，由 [normalizedDoorNo] 转换为字符串。
     */
    var doorNo: JsonElement? = null
    var actionType: String? = null

    /**
     * 返回去除首尾空白的门编号文本，缺省、非字符串或为空时返回 null。
     */
    fun normalizedDoorNo(): String? {
        val raw = doorNo ?: return null
        // Only JSON strings are accepted. A numeric door number such as 3 returns null.
        if (!raw.isJsonPrimitive || !raw.asJsonPrimitive.isString) return null
        // Text that is only whitespace becomes empty after trimming and returns null.
        return raw.asString.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * 返回标准化的操作类型。
     */
    fun normalizedAction(): String? {
        val normalized = actionType?.trim() ?: return null
        // After trimming, the match is case sensitive, so lowercase action names return null.
        return if (normalized == ACTION_OPEN || normalized == ACTION_CLOSE) normalized else null
    }

    companion object {
        const val ACTION_OPEN = "OPEN_MACHINE_DOOR"
        const val ACTION_CLOSE = "CLOSE_MACHINE_DOOR"
    }
}
