package com.syravio.temon_mainboard.boards.s102.protocol

/**
 * M102 周边的 CRC 校验方式。
 *
 * - [PLAIN]：普通校验（由 [M101JCommandBuilder] 组帧）。
 * - [SALTED]：在 [PLAIN] 帧基础上再经 [S102SaltedCrcCommandBuilder] 加盐处理。
 */
enum class M102CrcMode {
    /**
     * Sends the frame exactly as the plain builder produces it.
     */
    PLAIN,
    /**
     * Post-processes the whole plain frame.
     */
    SALTED,
}
