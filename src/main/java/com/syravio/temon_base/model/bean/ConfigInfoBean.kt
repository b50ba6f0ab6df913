package com.syravio.temon_base.model.bean

import java.io.Serializable

class ConfigInfoBean : Serializable {
	var qrCodeType = 0

	/**
	 * Defaults to the single code "zh"; the list is read-only, so replace it rather than mutate
	 * it.
	 */
	var enabledLanguageCodes = listOf("zh")

    /**
     * 是否微信刷脸
     */
	var isWxFace = false

	/** Whether the pay screens offer the international payment entry. */
	var internationalPaymentEnabled = false
}
