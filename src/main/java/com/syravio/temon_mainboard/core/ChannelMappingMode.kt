package com.syravio.temon_mainboard.core

/**
 * Only ZERO_BASED_SINGLE_BOARD accepts channel 0; every other mode counts from 1.
 */
enum class ChannelMappingMode {
    /** 单路控制板按顺序编号。 */
    SINGLE_BOARD,

    /** 按键从 0 开始编号，全部属于第 1 块控制板。 */
    ZERO_BASED_SINGLE_BOARD,

    /** 全局编号按每板容量依次划分到各控制板。 */
    MULTI_ADDRESS,

    /** 三位数地址：百位为控制板序号，后两位（10-99）为板内通道。 */
    ADDRESS_PREFIX,

    /** 按端口组划分，每组对应一个端口角色。 */
    MULTI_PORT_BANK,

    /** 按键 1-60 为轨道，其余为锁控。 */
    TRACK_OR_LOCK,

    /** 通道由 SDK 管理，按原编号直接映射。 */
    SDK_MANAGED
}
