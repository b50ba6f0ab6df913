/*
 * Device-log command settings, with every field nullable and defaulting to null.
 */
package com.syravio.temon_base.model.bean

class DeviceLogCommandConfig {
	var action: String? = null

	var type: String? = null

	var reportDate: String? = null

	var categories: List<String>? = null

	var durationSeconds: Long? = null

	var count: Int? = null
}
