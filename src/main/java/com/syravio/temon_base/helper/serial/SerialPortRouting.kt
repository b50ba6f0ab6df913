package com.syravio.temon_base.helper.serial

internal object SerialPortRouting {
    private const val USB_PATH_PREFIX = "usb://"
    private const val LEGACY_USB_PATH_PREFIX = "/dev/bus/usb/"

    fun isUsbPort(port: String): Boolean {
        val normalized = port.trim()
        return isLegacyUsbPath(port) ||
            normalized.startsWith(USB_PATH_PREFIX, ignoreCase = true)
    }

    fun isLegacyUsbPath(port: String): Boolean = port.trim().startsWith(LEGACY_USB_PATH_PREFIX)
}
