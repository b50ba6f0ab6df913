/*
 * Holds the backend address and reports whether it resolves to the release or test base URL.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

import unnamed.SystemConfig

class ConfigNetBean : Serializable {
	/**
	 * 后台地址
	 */
	var apiIp: String? = null

	/**
	 * Both checks resolve apiIp on every read, so they follow later changes.
	 */
	val isRelease: Boolean
		get() = SystemConfig.resolveBaseUrl(apiIp) == SystemConfig.releaseBaseUrl
	val isTest: Boolean
		get() = SystemConfig.isDebugAllowed() && SystemConfig.resolveBaseUrl(apiIp) == SystemConfig.testBaseUrl

	/**
	 * New instances start at the release URL.
	 */
	init {
		apiIp = SystemConfig.releaseBaseUrl
	}
}
