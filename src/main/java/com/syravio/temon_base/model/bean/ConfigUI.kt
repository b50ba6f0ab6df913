package com.syravio.temon_base.model.bean

import java.io.Serializable

class ConfigUI : Serializable {
	var localAdType = 0
	var showHomeAd = true


    /*
	 *选择页面类型
	 */
	var uiType = 0

    // 是否合并商品
	var isMergeProduct = false

    // 语音播报
	var isVoice = false

    // 是否隐藏售罄商品
	var hideSoldOutProducts = false

	var showChannel = false

	var showChannelSelection = false

	var showProductTierShortcut = false

    // 用户是否需要购物车
	var useShoppingCart = false

	var showProductDetail = false

	var showRemain = false

    /*
     *商品选择页面的商品个数
     */
	var productCount = 4

    /*
     *商品列表中商品宽度的比例
     */
	var productScale = 2 / 3.0

	var productScaleIndex = 2

    /*
     *广告界面的比例
     */
	var adScale = 2.0

	var adScaleIndex = 1

    /*
     *商品之间的间隔
     */
	var margin = 10

	/** Seconds the QR pay screens count down before closing. */
	var paymentCountdownSeconds = DEFAULT_PAYMENT_COUNTDOWN_SECONDS

	companion object {
		const val DEFAULT_PAYMENT_COUNTDOWN_SECONDS = 50

		/** A stored value of 0 or less (unset or invalid) falls back to the default 50 seconds. */
		fun normalizePaymentCountdownSeconds(seconds: Int): Int =
			if (seconds > 0) seconds else DEFAULT_PAYMENT_COUNTDOWN_SECONDS
	}
}
