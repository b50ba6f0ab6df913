package com.syravio.temon_base.model.bean

import android.text.TextUtils

class DeviceBean {
    //原唯一ID
	var cID: String? = null

	//唯一ID
	var sn: String? = null

	var cmd: String? = null

	var status = 0

	/**
	 * 售货机名称
	 */
	var alias: String? = null

	/**
	 * 电话
	 */
	var tel: String? = null

	/**
	 * 位置
	 */
	var address: String? = null

	/**
	 * 运营商
	 */
	var company: String? = null
	/**
	 * 客服二维码
	 */
	var kfqr: String? = null

	/** The customer-service contact is the QR above (the home's kefu tab shows for it too). */
	val hasCustomerServiceContact: Boolean
		get() = !TextUtils.isEmpty(kfqr)

	/** First channel number of the machine and channels per board; null: 1 and 100 (productTierForChannel). */
	var channelStartNo: Int? = null
	var singleBoardChannelCount: Int? = null

	var future: String? = null

	var qr: String? = null

	/**
	 * 一次购买限制数量
	 */
	var buyLimit = 0

	/**
	 * 微信Appid
	 */
	var weixin_appid: String? = null

	/**
	 * 微信商户号
	 */
	var weixin_mch_id: String? = null

	/**
	 * 自定义logo
	 */
	var showLogoUrl //自定义logo
			: String? = null

	/**
	 * 微信刷脸支付授权参数
	 */
	var payInfoId: String? = null

	// 一次只能购买多少个
	var limitNum: Int? = null

	/**
	 * Non-empty alias wins; otherwise imei; otherwise "". TextUtils.isEmpty treats null and ""
	 * alike, so alias "" with imei null gives "".
	 */
	fun displayDeviceNo(imei: String?): String {
		return if (TextUtils.isEmpty(alias)) imei ?: "" else alias
				?: ""
	}

	var tenantId: String? = null
}
