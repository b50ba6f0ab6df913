/*
 * Serializable flags for test mode, demo mode and skipping the serial-number fetch.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class ConfigDevBean : Serializable {
    /**
     * 测试模式
     */
	var isTestModel = false
    /**
     * 演示模式
     */
	var isDemoMode = false

    /**
     * 是否需要获取设备序列号
     */
	var isNoSerial = false
}
