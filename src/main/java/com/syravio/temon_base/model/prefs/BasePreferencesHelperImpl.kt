/*
 * Persists device settings in three places. Flags, strings and JSON beans go into one private
 * SharedPreferences file. The network config is stored there too, but passed through
 * SecurePrefsCipher. The auxiliary serial snapshot and the MQTT profiles are enciphered files
 * under StoragePaths.sysDir. Bean getters decode with the shared Gson and return a fresh default
 * bean when the key is empty, so only device, environmentControlSource, configOutExt and
 * mqttConnectProfile can come back null. The serial file is changed by read-modify-write under a
 * process-wide lock with a tmp/backup rename sequence. The MQTT profile file is picked from the
 * stored network config on every access, so saving a different apiIp changes which profile is
 * read.
 */
package com.syravio.temon_base.model.prefs

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.syravio.temon_base.model.bean.AuxiliarySerialSnapshot
import com.syravio.temon_base.model.bean.ConfigDevBean
import com.syravio.temon_base.model.bean.ConfigInfoBean
import com.syravio.temon_base.model.bean.ConfigNetBean
import com.syravio.temon_base.model.bean.ConfigShowBean
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.ConfigUploadBean
import com.syravio.temon_base.model.bean.DeviceBean
import com.syravio.temon_base.model.bean.EnvironmentControlSource
import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.model.bean.TempSendBean
import java.io.File
import unnamed.StoragePaths
import unnamed.SecurePrefsCipher
import unnamed.SystemConfig

/**
 * Open so subclasses can add settings on top of the same store. Only the SharedPreferences name is
 * set per instance. The serial, MQTT and board-extra files sit at fixed names under
 * StoragePaths.sysDir, so every instance shares them.
 */
open class BasePreferencesHelperImpl(
    context: Context,
    sharedPreferencesName: String = "temon_sp"
) : BasePreferencesHelper {

    /**
     * The application context is kept rather than the caller's context. It is also the context
     * passed to SecurePrefsCipher.encrypt and decrypt for the network config.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Public so subclasses and callers can read and write extra keys in the same preferences file.
     */
    val mSPrefs: SharedPreferences = appContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
    val mGson: Gson = Gson()

    /**
     * A missing or empty key yields a new ConfigInfoBean(), so reads never return null through
     * this path. Setting null stores "" rather than removing the key, and that reads back as the
     * default bean again.
     */
    override var configInfoBean: ConfigInfoBean?
        get() {
        val json = mSPrefs.getString(BasePreferencesConstants.SP_CONFIG_INFO_BEAN, "")
        return if (!TextUtils.isEmpty(json)) {
            mGson.fromJson(json, ConfigInfoBean::class.java)
        } else {
            ConfigInfoBean()
        }
    }
        set(configInfoBean) {
        val json = configInfoBean?.let { mGson.toJson(it) } ?: ""
        mSPrefs.edit().putString(BasePreferencesConstants.SP_CONFIG_INFO_BEAN, json).apply()
    }

    override var configShowBean: ConfigShowBean?
        get() {
        val json = mSPrefs.getString(BasePreferencesConstants.SP_CONFIG_SHOW_BEAN, "")
        return if (!TextUtils.isEmpty(json)) {
            mGson.fromJson(json, ConfigShowBean::class.java)
        } else {
            ConfigShowBean()
        }
    }
        set(configShowBean) {
        val json = configShowBean?.let { mGson.toJson(it) } ?: ""
        mSPrefs.edit().putString(BasePreferencesConstants.SP_CONFIG_SHOW_BEAN, json).apply()
    }

    override var configDevBean: ConfigDevBean?
        get() {
        val json = mSPrefs.getString(BasePreferencesConstants.SP_DEV_MODEL, "")
        return if (!TextUtils.isEmpty(json)) {
            mGson.fromJson(json, ConfigDevBean::class.java)
        } else {
            ConfigDevBean()
        }
    }
        set(configDevBean) {
        val json = configDevBean?.let { mGson.toJson(it) } ?: ""
        mSPrefs.edit().putString(BasePreferencesConstants.SP_DEV_MODEL, json).apply()
    }

    /**
     * Same empty-means-default rule as the other beans, stored under SP_OSS_UPLOAD.
     */
    override var configUploadBean: ConfigUploadBean?
        get() {
        val json = mSPrefs.getString(BasePreferencesConstants.SP_OSS_UPLOAD, "")
        return if (!TextUtils.isEmpty(json)) {
            mGson.fromJson(json, ConfigUploadBean::class.java)
        } else {
            ConfigUploadBean()
        }
    }
        set(value) {
        val json = value?.let { mGson.toJson(it) } ?: ""
        mSPrefs.edit().putString(BasePreferencesConstants.SP_OSS_UPLOAD, json).apply()
    }

    /**
     * Defaults to false until something explicitly marks the device as configured.
     */
    override var isConfig: Boolean
        get() = mSPrefs.getBoolean(BasePreferencesConstants.SP_CONFIG_STATUS, false)
        set(state) { mSPrefs.edit().putBoolean(BasePreferencesConstants.SP_CONFIG_STATUS, state).apply() }




    override var configUI: ConfigUI?
        get() {
        val json = mSPrefs.getString(BasePreferencesConstants.SP_CONFIG_UI, "")
        return if (!TextUtils.isEmpty(json)) {
            mGson.fromJson(json, ConfigUI::class.java)
        } else {
            ConfigUI()
        }
    }
        set(uiBean) {
        val json = uiBean?.let { mGson.toJson(it) } ?: ""
        mSPrefs.edit().putString(BasePreferencesConstants.SP_CONFIG_UI, json).apply()
    }


    /**
     * Reads "" when unset. Passing null to putString makes the editor drop the key, so the next
     * read is "" again.
     */
    override var imei: String?
        get() = mSPrefs.getString(BasePreferencesConstants.SP_LOCAL_IMEI, "")
        set(value) { mSPrefs.edit().putString(BasePreferencesConstants.SP_LOCAL_IMEI, value).apply() }

    /**
     * Defaults to true, so callers see a first launch until they store false.
     */
    override var firstOpen: Boolean
        get() = mSPrefs.getBoolean(BasePreferencesConstants.SP_FIRST_OPEN, true)
        set(state) { mSPrefs.edit().putBoolean(BasePreferencesConstants.SP_FIRST_OPEN, state).apply() }

    override var nailMachineEnabled: Boolean
        get() = mSPrefs.getBoolean(BasePreferencesConstants.SP_NAIL_MACHINE_ENABLED, false)
        set(state) { mSPrefs.edit().putBoolean(BasePreferencesConstants.SP_NAIL_MACHINE_ENABLED, state).apply() }

    override var douyinCouponEnabled: Boolean
        get() = mSPrefs.getBoolean(BasePreferencesConstants.SP_DOUYIN_COUPON_ENABLED, false)
        set(state) { mSPrefs.edit().putBoolean(BasePreferencesConstants.SP_DOUYIN_COUPON_ENABLED, state).apply() }

    /**
     * Uses a key constant declared at the bottom of this file rather than in
     * BasePreferencesConstants. Defaults to true.
     */
    override var voiceEnabled: Boolean
        get() = mSPrefs.getBoolean(SP_VOICE_ENABLED, true)
        set(state) { mSPrefs.edit().putBoolean(SP_VOICE_ENABLED, state).apply() }

    /**
     * Read-only here, defaulting to false. Nothing in this class writes SP_AD_VIDEO_SOUND_ENABLED.
     */
    override fun getAdVideoSoundEnabled(): Boolean = mSPrefs.getBoolean(SP_AD_VIDEO_SOUND_ENABLED, false)

    /**
     * Same empty-means-default pattern as the other beans. The setter serialises with a separate
     * Gson instance, which gives the same JSON for this bean.
     */
    override var tempSendBean: TempSendBean?
        get() {
        val json = mSPrefs.getString(BasePreferencesConstants.SP_TEMP_SEND_BEAN, "")
        return if (!TextUtils.isEmpty(json)) {
            mGson.fromJson(json, TempSendBean::class.java)
        } else {
            TempSendBean()
        }
    }
        set(sendBean) {
        val json = sendBean?.let { Gson().toJson(it) } ?: ""
        mSPrefs.edit().putString(BasePreferencesConstants.SP_TEMP_SEND_BEAN, json).apply()
    }


    /**
     * Unlike the other beans, an empty key returns null rather than a default DeviceBean. Setting
     * null makes Gson write the text null, which is non-empty and decodes back to null.
     */
    override var device: DeviceBean?
        get() {
        val json = mSPrefs.getString(BasePreferencesConstants.SP_DEVICE_INFO, "")
        return if (!TextUtils.isEmpty(json)) {
            Gson().fromJson(json, DeviceBean::class.java)
        } else {
            null
        }
    }
        set(value) {
        val json = mGson.toJson(value)
        mSPrefs.edit().putString(BasePreferencesConstants.SP_DEVICE_INFO, json).apply()
    }


    /**
     * Stored by enum constant name. A stored name that matches no current constant reads as null,
     * as does a missing key. Setting null removes the key instead of writing an empty string.
     */
    override var environmentControlSource: EnvironmentControlSource?
        get() {
        val stored = mSPrefs.getString(BasePreferencesConstants.SP_ENVIRONMENT_CONTROL_SOURCE, null)
        return stored?.let { name -> EnvironmentControlSource.values().firstOrNull { it.name == name } }
    }
        set(source) {
        val editor = mSPrefs.edit()
        if (source == null) {
            editor.remove(BasePreferencesConstants.SP_ENVIRONMENT_CONTROL_SOURCE)
        } else {
            editor.putString(BasePreferencesConstants.SP_ENVIRONMENT_CONTROL_SOURCE, source.name)
        }
        editor.apply()
    }


    /**
     * The stored string is passed through SecurePrefsCipher.decrypt before Gson parses it. apiIp
     * is normalised by SystemConfig.resolveBaseUrl on both read and write. This getter has no
     * try/catch, so a failing decrypt or parse reaches the caller; readNetConfigBean below
     * swallows it instead.
     */
    override var netConfigBean: ConfigNetBean?
        get() {
        val json = mSPrefs.getString(BasePreferencesConstants.SP_NET_CONFIG_SIGN, "")
        return if (!TextUtils.isEmpty(json)) {
            sanitizeNetConfigBean(mGson.fromJson(SecurePrefsCipher.decrypt(appContext, json ?: ""), ConfigNetBean::class.java))
        } else {
            ConfigNetBean()
        }
    }
        set(configNetBean) {
        val json = configNetBean?.let {
            val plain = mGson.toJson(sanitizeNetConfigBean(it))
            SecurePrefsCipher.encrypt(appContext, plain)
        } ?: ""
        // Writing the enciphered config also removes SP_NET_CONFIG_NEW in the same edit, so both
        // changes are applied together.
        mSPrefs.edit()
            .putString(BasePreferencesConstants.SP_NET_CONFIG_SIGN, json)
            .remove(BasePreferencesConstants.SP_NET_CONFIG_NEW)
            .apply()
    }


    /**
     * The slot key is recomputed from the network config on every get and set. A value written
     * before apiIp changes is not visible afterwards under the new slot.
     */
    override var mqttConnectProfile: MqttConnectProfileBean?
        get() {
        return readMqttProfile(currentMqttProfileKey())
    }
        set(profile) {
        writeMqttProfile(currentMqttProfileKey(), profile)
    }


    /**
     * Deletes only the profile for the slot that the current apiIp selects. Any other slot's file
     * is left in place.
     */
    override fun clearCurrentMqttConnectProfile() {
        writeMqttProfile(currentMqttProfileKey(), null)
    }

    /**
     * Stored as given, without SecurePrefsCipher, and null when never set.
     */
    override fun getDeviceHttpAuthPayload(): String? = mSPrefs.getString(SP_DEVICE_HTTP_AUTH, null)

    override fun setDeviceHttpAuthPayload(payload: String?) {
        mSPrefs.edit().putString(SP_DEVICE_HTTP_AUTH, payload).apply()
    }

    /**
     * Returns a default SerialInfo() when the file is missing, empty or unreadable. Use
     * hasSerialInfoCache to tell that apart from a stored value.
     */
    override var serialInfo: SerialInfo?
        get() {
        val file = readAuxiliarySerialFromFile()
        file?.serialInfo?.let { return it }
        return SerialInfo()
    }
        set(configSerialBean) {
        saveSerialInfo(configSerialBean)
    }


    override fun hasSerialInfoCache(): Boolean {
        return readAuxiliarySerialFromFile()?.serialInfo != null
    }

    /**
     * Returns whether the file write succeeded. Passing null deletes the serial file along with
     * its tmp and backup copies.
     */
    override fun saveSerialInfo(serialInfo: SerialInfo?): Boolean {
        return updateAuxiliarySerialFile { snapshot ->
            snapshot.serialInfo = serialInfo
        }
    }

    /**
     * Null when the key is missing or empty. Every successful serial-file write or delete calls
     * clearLegacyBoardSettingsPrefs, which removes this key as well.
     */
    override var configOutExt: com.syravio.temon_base.model.bean.ConfigOutExt?
        get() = mSPrefs.getString(BasePreferencesConstants.SP_CONFIG_OUT_EXT, null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { mGson.fromJson(it, com.syravio.temon_base.model.bean.ConfigOutExt::class.java) }
        set(value) {
            mSPrefs.edit().putString(BasePreferencesConstants.SP_CONFIG_OUT_EXT, value?.let { mGson.toJson(it) } ?: "").apply()
        }

    /**
     * A function is passed rather than a File, so StoragePaths.sysDir is read when the store
     * invokes it, not when this helper is constructed.
     */
    private val boardExtraSettings = BoardExtraSettingsStore({ File(StoragePaths.sysDir, BOARD_EXTRA_SETTINGS_FILE) })

    override var onboardTempConfig
        get() = boardExtraSettings.getOnboardTempConfig()
        set(value) = boardExtraSettings.setOnboardTempConfig(value)

    override var thermostatControlConfig
        get() = boardExtraSettings.getThermostatControlConfig()
        set(value) = boardExtraSettings.setThermostatControlConfig(value)

    override var lightControlConfig
        get() = boardExtraSettings.getLightControlConfig()
        set(value) = boardExtraSettings.setLightControlConfig(value)

    override var easyTouchEnvironmentConfig
        get() = boardExtraSettings.getEasyTouchEnvironmentConfig()
        set(value) = boardExtraSettings.setEasyTouchEnvironmentConfig(value)

    private fun auxiliarySerialFile(): File = File(StoragePaths.sysDir, AUXILIARY_SERIAL_FILE)

    private fun mqttProfileFile(key: String): File = File(StoragePaths.sysDir, key)

    /**
     * Holds AUXILIARY_SERIAL_LOCK and first restores a leftover .bak if the main file is missing.
     * Any read, decrypt or parse exception yields null, so a corrupt file looks the same as an
     * absent one.
     */
    private fun readAuxiliarySerialFromFile(): AuxiliarySerialSnapshot? {
        synchronized(AUXILIARY_SERIAL_LOCK) {
            restoreAuxiliarySerialBackupLocked()
            val file = auxiliarySerialFile()
            if (!file.exists()) return null
            return try {
                val cipher = file.readText(Charsets.UTF_8).trim()
                if (cipher.isEmpty()) null
                else mGson.fromJson(SecurePrefsCipher.decryptBoardSettings(cipher), AuxiliarySerialSnapshot::class.java)
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Same as readAuxiliarySerialFromFile but without taking the lock. The caller must already
     * hold AUXILIARY_SERIAL_LOCK.
     */
    private fun readAuxiliarySerialFromFileLocked(): AuxiliarySerialSnapshot? {
        restoreAuxiliarySerialBackupLocked()
        val file = auxiliarySerialFile()
        if (!file.exists()) return null
        return try {
            val cipher = file.readText(Charsets.UTF_8).trim()
            if (cipher.isEmpty()) null
            else mGson.fromJson(SecurePrefsCipher.decryptBoardSettings(cipher), AuxiliarySerialSnapshot::class.java)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Read, update and write happen under one lock hold, so concurrent updates cannot interleave.
     * A missing or corrupt file starts from an empty snapshot, and only the fields set by update
     * survive.
     */
    private fun updateAuxiliarySerialFile(update: (AuxiliarySerialSnapshot) -> Unit): Boolean {
        synchronized(AUXILIARY_SERIAL_LOCK) {
            val snapshot = readAuxiliarySerialFromFileLocked() ?: AuxiliarySerialSnapshot()
            update(snapshot)
            return writeAuxiliarySerialFileLocked(snapshot)
        }
    }

    /**
     * A null serialInfo deletes tmp, backup and main, and fails on the first delete that fails.
     * Otherwise the new content goes to .tmp, the current file is renamed to .bak, and .tmp is
     * renamed into place. For example, if the process stops after out→.bak but before .tmp→out,
     * only .bak remains. The next read then restores it.
     */
    private fun writeAuxiliarySerialFileLocked(snapshot: AuxiliarySerialSnapshot): Boolean {
        val out = auxiliarySerialFile()
        val tmp = File(out.parentFile, out.name + ".tmp")
        val backup = File(out.parentFile, out.name + ".bak")
        return try {
            if (snapshot.serialInfo == null) {
                if (tmp.exists() && !tmp.delete()) return false
                if (backup.exists() && !backup.delete()) return false
                if (out.exists() && !out.delete()) return false
                clearLegacyBoardSettingsPrefs()
            } else {
                // The schema version is stamped on every non-empty write, whatever value the
                // snapshot carried in.
                snapshot.schemaVersion = AUXILIARY_SERIAL_SCHEMA_VERSION
                out.parentFile?.mkdirs()
                val plain = mGson.toJson(snapshot)
                tmp.writeText(SecurePrefsCipher.encryptBoardSettings(plain), Charsets.UTF_8)
                if (backup.exists() && !backup.delete()) {
                    tmp.delete()
                    return false
                }
                if (out.exists() && !out.renameTo(backup)) {
                    tmp.delete()
                    return false
                }
                // If the final rename fails, the previous content is moved back from .bak so the
                // main file is not left missing.
                if (!tmp.renameTo(out)) {
                    tmp.delete()
                    if (backup.exists()) backup.renameTo(out)
                    return false
                }
                backup.delete()
                clearLegacyBoardSettingsPrefs()
            }
            true
        } catch (_: Exception) {
            tmp.delete()
            // On any exception, the tmp file is removed. The backup is restored only when the main
            // file no longer exists, so a successfully renamed new file is never overwritten.
            if (!out.exists() && backup.exists()) backup.renameTo(out)
            false
        }
    }

    /**
     * Does nothing when the main file exists. A stale .bak is then left for
     * writeAuxiliarySerialFileLocked to delete.
     */
    private fun restoreAuxiliarySerialBackupLocked() {
        val file = auxiliarySerialFile()
        if (file.exists()) return
        val backup = File(file.parentFile, file.name + ".bak")
        if (backup.exists()) backup.renameTo(file)
    }

    /**
     * Removes the preferences keys for serial info and configOutExt after the file became the
     * stored copy.
     */
    private fun clearLegacyBoardSettingsPrefs() {
        mSPrefs.edit()
            .remove(BasePreferencesConstants.SP_SERIAL_INFO)
            .remove(BasePreferencesConstants.SP_CONFIG_OUT_EXT)
            .apply()
    }

    private fun readMqttProfile(key: String): MqttConnectProfileBean? {
        return readMqttProfileFromFile(key)
    }

    /**
     * Clearing deletes the file and also removes any preferences entry under the same key. A
     * successful write removes that entry too, so the file is the only stored copy. If the write
     * throws, the entry is kept, unless the call was a clear.
     */
    private fun writeMqttProfile(key: String, profile: MqttConnectProfileBean?) {
        val target = mqttProfileFile(key)
        try {
            if (profile == null) {
                if (target.exists()) target.delete()
                clearMqttProfilePrefsSlot(key)
                return
            }
            target.parentFile?.mkdirs()
            val plain = mGson.toJson(profile)
            target.writeText(SecurePrefsCipher.encryptMqttProfile(plain), Charsets.UTF_8)
            clearMqttProfilePrefsSlot(key)
        } catch (_: Exception) {
            // keep prefs slot when the file write failed
            if (profile == null) {
                clearMqttProfilePrefsSlot(key)
            }
        }
    }

    /**
     * A missing file, empty content, or any decrypt or parse failure returns null.
     */
    private fun readMqttProfileFromFile(key: String): MqttConnectProfileBean? {
        val target = mqttProfileFile(key)
        if (!target.exists()) return null
        return try {
            val cipher = target.readText(Charsets.UTF_8).trim()
            if (cipher.isEmpty()) null
            else mGson.fromJson(SecurePrefsCipher.decryptMqttProfile(cipher), MqttConnectProfileBean::class.java)
        } catch (_: Exception) {
            null
        }
    }

    private fun clearMqttProfilePrefsSlot(key: String) {
        mSPrefs.edit().remove(key).apply()
    }

    /**
     * Only the release and test URLs map to a slot, and the test slot is chosen only when
     * SystemConfig.isDebugAllowed(). For example, apiIp equal to testBaseUrl with debug disallowed
     * maps to null, which falls back to the release slot. A config that fails to decode does the
     * same.
     */
    private fun currentMqttProfileKey(): String {
        val net = readNetConfigBean()
        return mqttProfileKeyForApiUrl(net?.apiIp) ?: MQTT_PROFILE_SLOT_RELEASE
    }

    /**
     * Unlike the netConfigBean getter, this catches exceptions and returns null. A failed decrypt
     * or parse therefore selects the release MQTT slot instead of throwing.
     */
    private fun readNetConfigBean(): ConfigNetBean? {
        val json = mSPrefs.getString(BasePreferencesConstants.SP_NET_CONFIG_SIGN, "")
        return if (!TextUtils.isEmpty(json)) {
            try {
                sanitizeNetConfigBean(mGson.fromJson(SecurePrefsCipher.decrypt(appContext, json ?: ""), ConfigNetBean::class.java))
            } catch (_: Exception) {
                null
            }
        } else {
            ConfigNetBean()
        }
    }

    private fun mqttProfileKeyForApiUrl(apiUrl: String?): String? {
        return when (apiUrl) {
            SystemConfig.releaseBaseUrl -> MQTT_PROFILE_SLOT_RELEASE
            SystemConfig.testBaseUrl -> if (SystemConfig.isDebugAllowed()) MQTT_PROFILE_SLOT_TEST else null
            else -> null
        }
    }

    /**
     * Mutates the passed bean in place and returns that same instance, or null for null input.
     */
    private fun sanitizeNetConfigBean(bean: ConfigNetBean?): ConfigNetBean? {
        return bean?.apply {
            apiIp = SystemConfig.resolveBaseUrl(apiIp)
        }
    }

    private companion object {
        const val AUXILIARY_SERIAL_FILE = "auxiliary_serial.json"
        const val BOARD_EXTRA_SETTINGS_FILE = "board_extra_settings.json"
        const val AUXILIARY_SERIAL_SCHEMA_VERSION = 1

        /**
         * One lock shared by every instance, since all of them use the same file in
         * StoragePaths.sysDir.
         */
        val AUXILIARY_SERIAL_LOCK = Any()

        /** MQTT 接入信息：独立文件槽位，与 [AUXILIARY_SERIAL_FILE] 分离。 */
        const val MQTT_PROFILE_SLOT_RELEASE = "k_a7f31c02"

        const val MQTT_PROFILE_SLOT_TEST = "k_d42b91e0"
    }
}

/**
 * File-level keys, visible only inside this file, stored in the same SharedPreferences as the
 * constants from BasePreferencesConstants.
 */
private const val SP_DEVICE_HTTP_AUTH = "sp_device_http_auth"
private const val SP_VOICE_ENABLED = "sp_voice_enabled"
private const val SP_AD_VIDEO_SOUND_ENABLED = "sp_ad_video_sound_enabled"
