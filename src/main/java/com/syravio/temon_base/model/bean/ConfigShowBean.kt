/*
 * Serializable display settings covering the UI style, the QR code toggles and the WeChat face-pay
 * choice.
 */
package com.syravio.temon_base.model.bean

import com.syravio.temon_base.helper.util.DeviceUtil

import java.io.Serializable

class ConfigShowBean : Serializable {
	var uiStyle: String? = null

    /**
     * 是否使用微信刷脸
     */
    var useWXFace = false


	var showQRAli = false

	var showQRWC = false

	var mergeQR = true

    /**
     * Returns useWXFace only when DeviceUtil reports a WeChat face device, and false otherwise.
     */
    fun isUseWCFacePay(): Boolean {
        return if (DeviceUtil.isWcFaceDevice()) useWXFace else false
    }
}
