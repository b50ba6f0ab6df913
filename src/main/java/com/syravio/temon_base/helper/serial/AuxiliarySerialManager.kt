/*
 * Keeps the lift and temperature auxiliary serial ports open to match the stored preferences, and
 * sends temperature commands over the temperature port. connectConfigured reconciles openedPorts
 * with desiredPorts. It closes ports that are no longer wanted or whose baud rate changed, then
 * claims and opens the missing ones, and finally hands the preferences to
 * COMHelper.useAuxiliarySerials. applyExternalTemperature and readTemperature call it lazily when
 * their port is not open. Every public method is synchronized on the object, so the nested
 * connectConfigured call re-enters the same lock.
 */
package com.syravio.temon_base.helper.serial

import com.temon.serial.codec.HexCodec
import com.temon.serial.easy.EasySerial
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.Serial
import com.syravio.temon_base.model.bean.TempSendBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_mainboard.core.BoardCommandResult

object AuxiliarySerialManager {
    private const val TAG = "AuxiliarySerial"
    /**
     * Maps a port name to the settings it was opened with; an entry exists only after
     * EasySerial.open returned code 0.
     */
    private val openedPorts = linkedMapOf<String, OpenedPort>()
    private val portOwner = Any()

    @Synchronized
    fun connectConfigured(preferences: BasePreferencesHelper) {
        val desired = desiredPorts(preferences)
        // A port is closed when it is no longer desired or its baud rate differs. For example, a
        // lift port opened at 9600 and now configured at 115200 compares OpenedPort(115200) with
        // OpenedPort(9600), so it is closed here and reopened below.
        openedPorts
            .filterNot { (port, previous) -> desired[port] == previous }
            .keys
            .toList()
            .forEach(::closePort)

        desired.forEach { (port, configured) ->
            if (openedPorts[port] == configured) {
                return@forEach
            }
            // If another owner holds the port, it stays out of openedPorts, so the next apply or
            // read call tries again.
            if (!SerialPortOwnership.claim(port, portOwner)) {
                Logger.e(TAG, "Auxiliary port already in use")
                return@forEach
            }
            runCatching { EasySerial.open(port, configured.baudRate) }
                .onSuccess { status ->
                    val code = status.toInt()
                    // Only status code 0 counts as opened; any other code releases the claim, so
                    // the port is never held without being tracked.
                    if (code == 0) {
                        openedPorts[port] = configured
                    } else {
                        SerialPortOwnership.release(port, portOwner)
                        Logger.e(TAG, "Open auxiliary port rejected: code=$code")
                    }
                }
                .onFailure { error ->
                    SerialPortOwnership.release(port, portOwner)
                    Logger.e(TAG, "Open auxiliary port failed: ${error.javaClass.simpleName}")
                }
        }
        COMHelper.useAuxiliarySerials(preferences)
    }

    @Synchronized
    fun disconnect() {
        openedPorts.keys.toList().forEach(::closePort)
    }

    @Synchronized
    fun applyExternalTemperature(
        preferences: BasePreferencesHelper,
        config: TempSendBean,
    ): BoardCommandResult {
        val port = validConfiguredPort(preferences) ?: return BoardCommandResult.INVALID_ARGUMENT
        // A missing entry triggers a full reconnect, which can also close or reopen the lift port.
        if (openedPorts[port] == null) {
            connectConfigured(preferences)
        }
        if (openedPorts[port] == null) {
            return BoardCommandResult.START_FAILED
        }
        val command = ComSendData.setTemp(
            config.useT1,
            config.Upper1,
            config.Lower1,
            config.useT2,
            config.Upper2,
            config.Lower2,
            config.useT3,
            config.Upper3,
            config.Lower3,
        )
        // SENT only means that send returned without throwing; no board reply is read here.
        return runCatching { EasySerial.send(port, HexCodec.decode(command)) }
            .fold(
                onSuccess = { BoardCommandResult.SENT },
                onFailure = { error ->
                    Logger.e(
                        TAG,
                        "Send external temperature config failed: ${error.javaClass.simpleName}",
                    )
                    BoardCommandResult.START_FAILED
                },
            )
    }

    @Synchronized
    fun readTemperature(preferences: BasePreferencesHelper): Boolean {
        val port = validConfiguredPort(preferences) ?: return false
        if (openedPorts[port] == null) {
            connectConfigured(preferences)
        }
        if (openedPorts[port] == null) {
            return false
        }
        // true means the read request was written; the reply itself is not read here.
        return runCatching { EasySerial.send(port, HexCodec.decode(ComSendData.readTemp())) }
            .fold(
                onSuccess = { true },
                onFailure = { error ->
                    Logger.e(
                        TAG,
                        "Read external temperature failed: ${error.javaClass.simpleName}",
                    )
                    false
                },
            )
    }

    /**
     * Holds the lift and the temperature port, each mapped to its baud rate when it is valid.
     */
    private fun desiredPorts(preferences: BasePreferencesHelper): Map<String, OpenedPort> {
        val result = linkedMapOf<String, OpenedPort>()
        val liftSerial = preferences.serialInfo?.liftSerial
        // validPort returns a port only for a non-null serial, so liftSerial is non-null inside
        // let. If the lift and temperature serials name the same port, the temperature entry below
        // overwrites this one.
        validPort(liftSerial)?.let { result[it] = OpenedPort(liftSerial!!.btl) }
        val tempPort = validConfiguredPort(preferences)
        if (tempPort == null) {
            return result
        }
        val tempSerial = preferences.serialInfo?.tempSerial ?: return result
        result[tempPort] = OpenedPort(tempSerial.btl)
        return result
    }

    private fun validConfiguredPort(preferences: BasePreferencesHelper): String? =
        validPort(preferences.serialInfo?.tempSerial)

    // A port counts only when enabled, named and given a positive baud rate.
    private fun validPort(serial: Serial?): String? {
        if (serial == null || !serial.isUse) {
            return null
        }
        val port = serial.ck
        if (port.isNullOrBlank() || serial.btl <= 0) {
            return null
        }
        return port
    }

    private fun closePort(port: String) {
        // Ports not tracked here are ignored, so a repeated close releases nothing. When a port is
        // tracked, its release below runs even if close threw, because that failure is only
        // logged.
        if (openedPorts.remove(port) == null) {
            return
        }
        runCatching { EasySerial.close(port) }
            .onFailure { error ->
                Logger.e(TAG, "Close auxiliary port failed: ${error.javaClass.simpleName}")
            }
        SerialPortOwnership.release(port, portOwner)
    }

    /**
     * Equality on baudRate alone decides whether an open port matches its desired configuration.
     */
    data class OpenedPort(val baudRate: Int)
}
