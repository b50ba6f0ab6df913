/*
 * Holds the failure codes passed to upload callbacks and the stsType values that also pick the OSS
 * key's file extension.
 */
@file:JvmName("OssUploaderKt")

package com.syravio.temon_base.component

/*
 * 上传错误码
 */
const val ERROR_STS_TEMP_ERROR = 1
const val ERROR_UPLOAD_OSS_ERROR = 2

/*
 * OSS存放类型
 */
const val UL_SCR = "UL_SCR" // 设备截屏
const val UL_ERR = "UL_ERR" // 错误日志
const val UL_LOG = "UL_LOG" // 操作日志
