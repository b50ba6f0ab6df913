/*
 * Top-level string constants for device-log commands, reachable from Java through the
 * DeviceLogCommandConfigKt class.
 */
@file:JvmName("DeviceLogCommandConfigKt")

package com.syravio.temon_base.model.bean

/**
 * 设备日志配置命令常量。
 */
const val DEVICE_LOG_TYPE_ERROR = "UL_ERR"

const val DEVICE_LOG_ACTION_UPLOAD = "UPLOAD"

const val DEVICE_LOG_ACTION_CLEAR = "CLEAR"

const val DEVICE_LOG_ACTION_CAPTURE = "CAPTURE"
