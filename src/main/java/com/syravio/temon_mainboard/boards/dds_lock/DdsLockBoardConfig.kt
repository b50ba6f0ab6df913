package com.syravio.temon_mainboard.boards.dds_lock

/**
 * 副锁控板：一块板的通讯地址 + 板上锁位数。
 */
data class DdsLockBoardConfig(
    val address: Int,
    val lockCount: Int,
)
