package com.syravio.temon_base.model.bean

class CONFIG {
	/**
	 * These flags are Ints defaulting to 0, not Booleans; any nonzero meaning is decided by
	 * readers.
	 */
	var voiceStatus = 0 //语音播报
	var qrCodeStatus //二维码展示
    = 0
	var mergeProduct //是否合并商品
    = 0
}
