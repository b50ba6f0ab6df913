// Stand-in for the vendor serial library com.temon.serial (not served): lists serial device paths.
// Devices of the kernel's serial tty drivers (/proc/tty/drivers) are listed, plus the paths named in
// the system property "temon.serial.ports" (comma separated, e.g. pty links made by socat).
package com.temon.serial.internal.serialport

import java.io.File

class SerialPortFinder {
    val allDevicesPath: Array<String>?
        get() {
            val paths = linkedSetOf<String>()
            System.getProperty("temon.serial.ports")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.filter { File(it).exists() }?.forEach { paths += it }
            runCatching {
                File("/proc/tty/drivers").readLines().forEach { line ->
                    val parts = line.trim().split(Regex("\\s+"))
                    if (parts.size >= 5 && parts.last() == "serial") {
                        val node = File(parts[1])
                        node.parentFile?.listFiles()?.filter { it.name.startsWith(node.name) }
                            ?.sortedBy { it.name }?.forEach { paths += it.absolutePath }
                    }
                }
            }
            return paths.toTypedArray()
        }
}
