/*
 * Stores the mainboard installation as an encrypted JSON file in the system directory, and on
 * construction migrates or removes older settings. The constructor moves a legacy serial
 * configuration into an encrypted auxiliary snapshot file before deleting the preference entry
 * that held it. load, replace and clear run under one lock. replace writes a .tmp file, moves the
 * current file to .bak, then renames .tmp into place. load puts a leftover .bak back when the main
 * file is missing, so an interrupted replace still leaves a readable configuration.
 */
package com.syravio.temon_base.helper.serial

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.AuxiliarySerialSnapshot
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.model.prefs.BasePreferencesConstants
import java.io.File
import com.syravio.temon_mainboard.api.MainBoardConfigStore
import com.syravio.temon_mainboard.api.MainBoardInstallation
import unnamed.StoragePaths
import unnamed.SecurePrefsCipher

class EncryptedMainBoardConfigStore(
  context: Context,
  private val file: File = File(StoragePaths.sysDir, FILE_NAME),
  private val gson: Gson = Gson(),
) : MainBoardConfigStore {
  private val lock = Any()
  private val appContext = context.applicationContext

  init {
    clearLegacyConfiguration()
  }

  private fun clearLegacyConfiguration() {
    // SP_SERIAL_INFO is removed only after the snapshot is confirmed or written, so a failed
    // migration keeps the legacy JSON for the next start. SP_CONFIG_OUT_EXT and the environment
    // file are always removed.
    val prefs = appContext.getSharedPreferences("temon_sp", Context.MODE_PRIVATE)
    val preserveSerial = preserveAuxiliarySerialConfiguration(
      prefs.getString(BasePreferencesConstants.SP_SERIAL_INFO, null),
    )
    prefs.edit {
      if (preserveSerial) {
        remove(BasePreferencesConstants.SP_SERIAL_INFO)
      }
      remove(BasePreferencesConstants.SP_CONFIG_OUT_EXT)
    }
    File(StoragePaths.sysDir, LEGACY_ENVIRONMENT_SETTINGS_FILE).takeIf(File::exists)?.delete()
  }

  /**
   * True means the preference entry is no longer needed. An existing snapshot that holds
   * serialInfo wins, and only the old board file is then deleted. Otherwise serialInfo comes from
   * the old encrypted board file first and the preference JSON second.
   */
  private fun preserveAuxiliarySerialConfiguration(legacyJson: String?): Boolean {
    val oldFile = File(StoragePaths.sysDir, LEGACY_BOARD_SETTINGS_FILE)
    val snapshotFile = File(StoragePaths.sysDir, AUXILIARY_SERIAL_FILE)

    if (snapshotFile.runCatching {
        if (!exists()) return@runCatching false
        val ciphertext = readText(Charsets.UTF_8).trim()
        ciphertext.isNotEmpty() &&
          gson.fromJson(
            SecurePrefsCipher.decryptBoardSettings(ciphertext),
            AuxiliarySerialSnapshot::class.java,
          )?.serialInfo != null
      }.getOrDefault(false)) {
      return runCatching { if (oldFile.exists() && !oldFile.delete()) error("Unable to clear old settings") }.isSuccess
    }

    val snapshot = oldFile.runCatching {
      if (!exists()) return@runCatching null
      val ciphertext = readText(Charsets.UTF_8).trim()
      if (ciphertext.isEmpty()) return@runCatching null
      gson.fromJson(SecurePrefsCipher.decryptBoardSettings(ciphertext), AuxiliarySerialSnapshot::class.java)
    }
    val legacyResult = runCatching {
      legacyJson?.takeIf(String::isNotBlank)?.let { gson.fromJson(it, SerialInfo::class.java) }
    }
    val legacySerialInfo = legacyResult.getOrNull()
    // False keeps the preference in two cases: the old file could not be read and the preference
    // gave no serial info, or a non-blank preference failed to parse and the old file has no
    // serialInfo.
    if (snapshot.isFailure && legacySerialInfo == null) return false
    if (legacyJson?.isNotBlank() == true && legacyResult.isFailure && snapshot.getOrNull()?.serialInfo == null) return false
    // With neither source giving serialInfo there is nothing to move, and the result depends only
    // on deleting the old file. For example, with no old file and valid preference JSON, the
    // preference's info goes into a fresh snapshot.
    val serialInfo = snapshot.getOrNull()?.serialInfo ?: legacySerialInfo
      ?: return runCatching { if (oldFile.exists() && !oldFile.delete()) error("Unable to clear old settings") }.isSuccess
    // The old snapshot's other fields are carried over; only serialInfo is set.
    val serialSnapshot = (snapshot.getOrNull() ?: AuxiliarySerialSnapshot()).apply { this.serialInfo = serialInfo }
    // Uses the same tmp and .bak swap as replace. The old board file is deleted only once the new
    // snapshot is in place, and any failure is logged and returns false.
    return runCatching {
      snapshotFile.parentFile?.mkdirs()
      val tmp = File(snapshotFile.parentFile, "${snapshotFile.name}.tmp")
      val backup = File(snapshotFile.parentFile, "${snapshotFile.name}.bak")
      tmp.writeText(SecurePrefsCipher.encryptBoardSettings(gson.toJson(serialSnapshot)), Charsets.UTF_8)
      if (backup.exists() && !backup.delete()) error("Unable to clear stale auxiliary backup")
      if (snapshotFile.exists() && !snapshotFile.renameTo(backup)) {
        tmp.delete()
        error("Unable to back up auxiliary serial settings")
      }
      if (!tmp.renameTo(snapshotFile)) {
        tmp.delete()
        // When committing tmp fails, the previous snapshot is moved back from .bak before the
        // error is raised.
        if (backup.exists() && !backup.renameTo(snapshotFile)) {
          error("Unable to restore auxiliary serial settings")
        }
        error("Unable to preserve auxiliary serial settings")
      }
      backup.delete()
      if (oldFile.exists() && !oldFile.delete()) error("Unable to clear old settings")
    }.onFailure { Logger.e("MainBoardConfig", "Preserve auxiliary serial settings failed", it) }.isSuccess
  }

  /**
   * A .bak with no main file means replace stopped after moving the old file aside and before
   * committing the new one. It is called under the lock from load.
   */
  private fun restoreBackupIfNeeded() {
    if (file.exists()) return
    val backup = File(file.parentFile, "${file.name}.bak")
    if (backup.exists() && !backup.renameTo(file)) error("Unable to restore mainboard config backup")
  }

  /**
   * Leftover .tmp and .bak files are deleted too, so restoreBackupIfNeeded cannot bring back a
   * cleared config. Only a failed delete of the main file throws.
   */
  override suspend fun clear() = synchronized(lock) {
    if (file.exists() && !file.delete()) error("Unable to clear mainboard config")
    File(file.parentFile, "${file.name}.tmp").delete()
    File(file.parentFile, "${file.name}.bak").delete()
    Unit
  }

  override suspend fun load(): MainBoardInstallation? = synchronized(lock) {
    restoreBackupIfNeeded()
    if (!file.exists()) {
      return null
    }
    val ciphertext = file.readText(Charsets.UTF_8).trim()
    // A blank file is treated like a missing one and yields null.
    if (ciphertext.isEmpty()) {
      return null
    }
    // The context-based decrypt is tried when the mainboard-specific decrypt throws. An error from
    // that fallback, or from Gson, reaches the caller.
    val json = runCatching {
      SecurePrefsCipher.decryptMainboardConfig(ciphertext)
    }.getOrElse {
      SecurePrefsCipher.decrypt(appContext, ciphertext)
    }
    gson.fromJson(json, MainBoardInstallation::class.java)
  }

  /**
   * Ciphertext reaches .tmp before the live file is touched, so a failed backup leaves the
   * existing file as it was. A failed commit renames .bak back, and the previous config survives
   * unless that restore also fails.
   */
  override suspend fun replace(config: MainBoardInstallation) = synchronized(lock) {
    file.parentFile?.mkdirs()
    val ciphertext = SecurePrefsCipher.encryptMainboardConfig(gson.toJson(config))
    val tmp = File(file.parentFile, "${file.name}.tmp")
    val bak = File(file.parentFile, "${file.name}.bak")
    tmp.writeText(ciphertext, Charsets.UTF_8)
    if (bak.exists() && !bak.delete()) {
      tmp.delete()
      error("Unable to clear stale mainboard config backup")
    }
    if (file.exists() && !file.renameTo(bak)) {
      tmp.delete()
      error("Unable to back up mainboard config")
    }
    if (!tmp.renameTo(file)) {
      tmp.delete()
      if (bak.exists() && !bak.renameTo(file)) error("Unable to restore mainboard config")
      error("Unable to commit mainboard config")
    }
    // The backup is removed only after the new file has been committed.
    bak.delete()
    Unit
  }

  /**
   * The auxiliary and legacy names are resolved in StoragePaths.sysDir. FILE_NAME is also the
   * constructor's default target file.
   */
  companion object {
    private const val AUXILIARY_SERIAL_FILE = "auxiliary_serial.json"
    private const val LEGACY_ENVIRONMENT_SETTINGS_FILE = "k_bx7e3d64"
    private const val LEGACY_BOARD_SETTINGS_FILE = "k_s8d2c119"
    const val FILE_NAME = "mainboard.json"
  }
}
