/*
 * Builds XjSmart board command frames as strings, each a function code plus a 14-slot data array
 * handed to XjSmartFrameCodec.encode with the address, board ID and stamp. A builder returns null
 * when its input is out of range or the codec returns null.
 */
package com.syravio.temon_mainboard.boards.xj_smart

/**
 * XjSmart 主板命令构造器。
 *
 * 按寻址、查询、设置、出货等命令拼装完整帧字符串。
 */
object XjSmartCommandBuilder {
    const val MAX_BOARDS = 4
    const val CHANNELS_PER_BOARD = 200
    const val MAX_RUN_MODE = 5

    const val QUERY_ID = 1
    const val SET_ID = 2
    const val QUERY_STATUS = 3
    const val START_VEND = 5
    const val READ_TEMPERATURE = 7
    const val SET_TIME = 254
    const val SET_POLL_TYPE = 253
    const val SET_ADDRESS = 255

    fun readId(address: Int, boardId: String, stamp: XjSmartStamp): String? {
        return frame(address, QUERY_ID, boardId = boardId, stamp = stamp)
    }

    /**
     * The resolved target ID bytes fill the leading data slots and slot 8 holds extra. The result
     * is null if the target does not resolve or extra does not fit in a byte.
     */
    fun setId(address: Int, encryptBoardId: String, targetBoardId: String, stamp: XjSmartStamp, extra: Int = 0): String? {
        val bytes = XjSmartBoardId.resolve(targetBoardId) ?: return null
        if (extra !in 0..255) return null
        val data = IntArray(14)
        bytes.forEachIndexed { index, value -> data[index] = value.toInt() and 0xFF }
        data[8] = extra
        return frame(address, SET_ID, data, encryptBoardId, stamp)
    }

    fun setIdFrames(encryptBoardId: String, targetBoardId: String, boardCount: Int, stamp: XjSmartStamp = XjSmartStamp.now()): List<String> {
        // Sends the same ID to every address from 1 to boardCount clamped to 1..4, so 0 gives one
        // frame and 9 gives four, and null frames are dropped.
        return (1..boardCount.coerceIn(1, MAX_BOARDS))
            .mapNotNull { setId(it, encryptBoardId, targetBoardId, stamp) }
    }

    fun readStatus(address: Int, boardId: String, stamp: XjSmartStamp): String? {
        return frame(address, QUERY_STATUS, boardId = boardId, stamp = stamp)
    }

    fun readTemperature(address: Int, boardId: String, stamp: XjSmartStamp): String? {
        return frame(address, READ_TEMPERATURE, boardId = boardId, stamp = stamp)
    }

    fun setTime(address: Int, stamp: XjSmartStamp, boardId: String): String? {
        val data = intArrayOf(stamp.realHour, stamp.realMinute, stamp.realSecond)
        return frame(address, SET_TIME, data, boardId, stamp)
    }

    fun setPollType(address: Int, stepperCount: Int, boardId: String, stamp: XjSmartStamp): String? {
        return frame(address, SET_POLL_TYPE, intArrayOf(stepperCount), boardId, stamp)
    }

    fun startVend(channel: String, runMode: Int, infraredMode: Int, actionTime: Int, boardId: String, stamp: XjSmartStamp): String? {
        val channelNo = channel.trim().toIntOrNull() ?: return null
        // Global channels run from 1 to 800, which is four boards of 200.
        if (channelNo !in 1..(MAX_BOARDS * CHANNELS_PER_BOARD)) return null
        // Accepts 0 through MAX_RUN_MODE inclusive, that is 0..5.
        if (runMode !in 0 until MAX_RUN_MODE + 1) return null
        if (infraredMode !in 0..2) return null
        if (actionTime !in 0..100) return null
        // 全局通道号换算为板地址（从 1 起）和板内通道序号（从 0 起）
        val logicAddress = (channelNo - 1) / CHANNELS_PER_BOARD + 1
        // For example, channel 201 gives address 2 and motor 0, and channel 800 gives address 4
        // and motor 199.
        val motorNumber = (channelNo - 1) % CHANNELS_PER_BOARD
        val data = IntArray(14)
        data[0] = motorNumber
        data[1] = runMode
        data[2] = infraredMode
        data[6] = actionTime
        return frame(logicAddress, START_VEND, data, boardId, stamp)
    }

    /**
     * Builders that carry no payload get an all-zero 14-slot data array by default.
     */
    private fun frame(address: Int, functionCode: Int, data: IntArray = IntArray(14), boardId: String, stamp: XjSmartStamp): String? {
        return XjSmartFrameCodec.encode(address, functionCode, data, boardId, stamp)
    }
}
