package com.syravio.temon_base.model.bean

/** 一次完整 readiness 计算的输入快照。 */
data class VendingReadinessSnapshot(
    val device: DeviceReadiness,
    val mqtt: MqttHomeStatus,
    val serial: SerialReadiness
)
