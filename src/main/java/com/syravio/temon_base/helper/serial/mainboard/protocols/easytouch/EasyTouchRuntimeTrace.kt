/*
 * Holds the latest vend frame description and vend acceptance time in process-wide volatile
 * fields, so a write from one thread is visible to readers on others.
 */
package com.syravio.temon_base.helper.serial.mainboard.protocols.easytouch

/**
 * EasyTouch 运行期低频跟踪数据。记录最近一次出货帧描述与最近一次出货受理时间。
 */
object EasyTouchRuntimeTrace {
    @Volatile
    private var lastVendFrameDescription: String = ""

    @Volatile
    private var lastVendAcceptedAtMs: Long = 0L

    fun updateVendFrame(description: String) {
        lastVendFrameDescription = description
    }

    /**
     * Defaults to the current wall-clock time in milliseconds.
     */
    fun markVendAccepted(lastVendAcceptedAtMs: Long = System.currentTimeMillis()) {
        this.lastVendAcceptedAtMs = lastVendAcceptedAtMs
    }

    fun latestVendFrameDescription(): String = lastVendFrameDescription

    fun latestVendAcceptedAtMs(): Long = lastVendAcceptedAtMs

    fun clear() {
        lastVendFrameDescription = ""
        lastVendAcceptedAtMs = 0L
    }
}
