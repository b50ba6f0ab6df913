/*
 * Tags for hardware-level behaviour differences between boards; the enum holds bare constants with
 * no data or methods.
 */
package com.syravio.temon_base.helper.serial.mainboard.core

/**
 * 输入硬件行为枚举，描述硬件层差异的行为标签。
 */
internal enum class BoardHardwareTrait {
	MULTI_PORT_DRIVER,
	SDK_MANAGED,
	TRACK_LOCK_SPLIT,
	POLL_DRIVEN,
	HANDSHAKE_DRIVEN,
	WRAPPED_FRAME,
	ENCRYPTED_PROTOCOL,
	RUN_MODE_AWARE,
	M102_CONFIG_AWARE,
	ADH815_CONFIG_AWARE,
	DROP_DETECTION_AWARE,
	REVERSE_WIRING_AWARE,
	EXTENSION_BOARD_CAPABLE,
}
