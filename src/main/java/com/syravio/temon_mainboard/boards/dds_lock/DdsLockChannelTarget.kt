package com.syravio.temon_mainboard.boards.dds_lock

/**
 * 一个逻辑锁位在控制板链路中的落点。
 *
 * - [boardAddress]：板通讯地址。
 * - [lockNo]：板内锁位号。
 * - [boardIndex]：所在板的序号。
 */
data class DdsLockChannelTarget(
    val boardAddress: Int,
    val lockNo: Int,
    val boardIndex: Int,
)
