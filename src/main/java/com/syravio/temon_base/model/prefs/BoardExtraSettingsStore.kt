/*
 * Keeps optional mainboard settings as one snapshot object in a single file: Gson turns it into
 * JSON, which SecurePrefsCipher then encodes before it is written. Each getter reads the whole
 * file under the lock and returns one field, running the thermostat, light and EasyTouch configs
 * through sanitized(). Each setter goes through updateSnapshot, which reads, changes and writes
 * the file inside one synchronized block, so setters on different fields keep each other's values.
 * Read and write failures are logged and not rethrown.
 */
package com.syravio.temon_base.model.prefs

import com.google.gson.Gson
import com.syravio.temon_base.helper.serial.mainboard.control.EnvironmentControlSource
import com.syravio.temon_base.helper.serial.mainboard.control.LightControlConfig
import com.syravio.temon_base.helper.serial.mainboard.control.ThermostatControlConfig
import com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig
import com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.BoardExtraSettingsSnapshot
import java.io.File
import unnamed.SecurePrefsCipher

/**
 * fileProvider is called again on each read and write. Stores that are given the same lock object
 * take turns on one monitor.
 */
class BoardExtraSettingsStore(
    private val fileProvider: () -> File,
    private val gson: Gson = Gson(),
    private val lock: Any = Any(),
    private val schemaVersion: Int = 2,
    private val logger: (String, Throwable?) -> Unit = { message, error ->
        if (error != null) {
            Logger.e(TAG, message, error)
        } else {
            Logger.e(TAG, message)
        }
    }
) {
    // Returns null when the file is missing, blank or cannot be decoded. Each call reads and
    // decodes the file again.
    fun readSnapshot(): BoardExtraSettingsSnapshot? = synchronized(lock) {
        readSnapshotLocked()
    }

    fun getEnvironmentControlSource(): EnvironmentControlSource? {
        return readSnapshot()?.environmentControlSource
    }

    fun setEnvironmentControlSource(source: EnvironmentControlSource?) {
        updateSnapshot { snapshot ->
            snapshot.environmentControlSource = source
        }
    }

    fun getThermostatControlConfig(): ThermostatControlConfig? {
        return readSnapshot()?.thermostatControlConfig?.sanitized()
    }

    fun setThermostatControlConfig(config: ThermostatControlConfig?) {
        updateSnapshot { snapshot ->
            snapshot.thermostatControlConfig = config?.sanitized()
        }
    }

    fun getLightControlConfig(): LightControlConfig? {
        return readSnapshot()?.lightControlConfig?.sanitized()
    }

    fun setLightControlConfig(config: LightControlConfig?) {
        updateSnapshot { snapshot ->
            snapshot.lightControlConfig = config?.sanitized()
        }
    }

    fun getOnboardTempConfig(): OnboardTempConfig? {
        return readSnapshot()?.onboardTempConfig
    }

    fun setOnboardTempConfig(config: OnboardTempConfig?) {
        updateSnapshot { snapshot ->
            snapshot.onboardTempConfig = config
        }
    }

    fun getEasyTouchEnvironmentConfig(): EasyTouchEnvironmentConfig? {
        return readSnapshot()?.easyTouchEnvironmentConfig?.sanitized()
    }

    fun setEasyTouchEnvironmentConfig(config: EasyTouchEnvironmentConfig?) {
        updateSnapshot { snapshot ->
            snapshot.easyTouchEnvironmentConfig = config?.sanitized()
        }
    }

    private fun updateSnapshot(update: (BoardExtraSettingsSnapshot) -> Unit) {
        synchronized(lock) {
            // When nothing readable exists, a fresh snapshot is used, so the file written holds
            // only the field just set.
            val snapshot = readSnapshotLocked() ?: BoardExtraSettingsSnapshot()
            update(snapshot)
            writeSnapshotLocked(snapshot)
        }
    }

    private fun readSnapshotLocked(): BoardExtraSettingsSnapshot? {
        val file = fileProvider()
        if (!file.exists()) {
            return null
        }
        return try {
            val encrypted = file.readText(Charsets.UTF_8).trim()
            if (encrypted.isEmpty()) {
                null
            } else {
                // The file holds an encoded form of the JSON snapshot
                val decrypted = SecurePrefsCipher.decryptBoardSettings(encrypted)
                gson.fromJson(decrypted, BoardExtraSettingsSnapshot::class.java)
            }
        } catch (tr: Exception) {
            // Returns null, as for a missing file, so callers cannot tell a damaged file from an
            // absent one.
            logFailure("Read board extra settings failed: ${tr.message ?: "unknown error"}", tr)
            null
        }
    }

    private fun writeSnapshotLocked(snapshot: BoardExtraSettingsSnapshot) {
        val file = fileProvider()
        try {
            // An empty snapshot is not stored. Instead the file is deleted, so later reads return
            // null.
            if (snapshot.isEmpty()) {
                // The second exists() check skips the log when delete() reports failure but the
                // file is gone anyway.
                if (file.exists() && !file.delete() && file.exists()) {
                    logFailure("Delete empty board extra settings file failed: ${file.absolutePath}")
                }
                return
            }
            // Set just before serializing, so the version is part of the JSON.
            snapshot.schemaVersion = schemaVersion
            // The result of mkdirs is not checked. If the directories are still missing, writeText
            // throws, and the catch below logs it.
            file.parentFile?.mkdirs()
            val encrypted = SecurePrefsCipher.encryptBoardSettings(gson.toJson(snapshot))
            file.writeText(encrypted, Charsets.UTF_8)
        } catch (tr: Exception) {
            logFailure("Write board extra settings failed: ${tr.message ?: "unknown error"}", tr)
        }
    }

    private fun logFailure(message: String, error: Throwable? = null) {
        // A logger that throws cannot escape read or write, which keeps failures from reaching
        // callers.
        runCatching {
            logger(message, error)
        }
    }

    companion object {
        private const val TAG = "BoardExtraSettings"
    }
}
