/*
 * Derives a board's hardware options from its profile id by exact membership in fixed id sets.
 * Only dcLock comes from capabilities.pickupLock. An unlisted id gets every id-based flag false,
 * and m102MicroSwitchDelay is never set, so it keeps its false default.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

/**
 * 功能硬件选项描述，显式列出支持的参数以便接口层校验/设置。
 */
internal fun BoardProfile.hardwareOptions(): BoardHardwareOptions {
	val supportsChannelType = id in setOf("m109")
	val supportsRunMode = id in setOf("m101j", "dw105", "sk918", "sk918_sk808")
	val supportsReverseWiring = id in setOf("m101j", "s102")
	val supportsBoardCapacity = id in setOf(
		"m101j",
		"dw105",
		"adh815",
		"adh815_wrapped",
		"sk918",
		"sk918_sk808",
		"dida",
	)
	val supportsAdh815Config = id in setOf("adh815", "adh815_wrapped")
	val lightTypeWrapped = id in setOf("s427", "m109")
	return BoardHardwareOptions(
		channelType = supportsChannelType,
		lightType = lightTypeWrapped,
		dcLock = capabilities.pickupLock,
		runMode = supportsRunMode,
		reverseWiring = supportsReverseWiring,
		boardCapacity = supportsBoardCapacity,
		m102Config = id == "s102",
		m102Encryption = id == "s102",
		adh815Config = supportsAdh815Config,
		tcnConfig = id == "tcn_green_spring",
		lightTypeMode = if (id == "m109") {
			LightTypeMode.LIGHT_WORK_MODE
		} else {
			LightTypeMode.LIGHT_CURTAIN
		},
	)
}
