/*
 * Deep-copies a MainBoardInstallation, settings and environment included, and checks that a port
 * string is a plain /dev device path.
 */
package com.syravio.temon_base.helper.serial

import com.syravio.temon_mainboard.api.MainBoardInstallation
import com.syravio.temon_mainboard.BoardLog

private val SAFE_SERIAL_DEVICE_PATH = Regex("""^/dev/[A-Za-z0-9_./-]+$""")

private fun serialLog(
    tag: String,
    msg: String,
) {
    BoardLog.d("[SERIAL][$tag]", msg)
}

internal fun MainBoardInstallation.deepCopyMainBoardInstallation(): MainBoardInstallation = copy(
    settings = settings.deepCopy(),
    environment = environment?.deepCopy(),
)

/**
 * E.g. /dev/ttyS1 passes, while /dev/../x and /dev/tty/ fail on their ".." and empty segments.
 */
internal fun isSafeSerialDevicePath(port: String): Boolean {
    if (!SAFE_SERIAL_DEVICE_PATH.matches(port)) return false
    if (port.contains("//")) return false
    // Skip the leading empty segment and "dev", then reject empty or relative segments.
    return port.split('/').drop(2).none { segment -> segment.isEmpty() || segment == "." || segment == ".." }
}
