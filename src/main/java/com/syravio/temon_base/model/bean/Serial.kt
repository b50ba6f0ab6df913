package com.syravio.temon_base.model.bean

import java.io.Serializable

/**
 * 连接器串口设置
 */
data class Serial(
    var isUse: Boolean = false,//是否使用串口，没用就置为false
    var name: String ?= null,//串口对应的名称 ，配置Ui和提示用户
    var ck: String ?= null,//串口地址
    var btl: Int = 0, //波特率
    var boardProfileId: String? = null,
    var pcbName: String? = null,
    var boardName: String? = null,
    var updateTime: Long = 0L,
    var autoDetectPort: Boolean = false,
    var isM102Encryption: Boolean = false
): Serializable
