/*
 * Contract for supplying the JSON payload that belongs to one given board capability.
 */
package com.syravio.temon_set.ui.activity.fragment

import com.google.gson.JsonObject
import com.syravio.temon_mainboard.core.BoardCapability

/**
 * 能力设置页父容器向容器内环境配置页读取基础环境数据。
 */
interface CapabilityPayloadProvider {
    fun payloadForCapability(capability: BoardCapability): JsonObject
}
