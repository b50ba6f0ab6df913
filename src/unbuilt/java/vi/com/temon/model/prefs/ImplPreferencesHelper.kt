/*
 * Persists device settings and configuration objects in one private SharedPreferences file. Flags
 * and counters are stored as primitives, and each bean is stored as a Gson JSON string under its
 * own PrefKeys key. Every setter edits and then calls apply(), so the in-memory value changes at
 * once while the disk write happens in the background. All bean setters except setDevice write an
 * empty string for null. The matching getters treat an empty or missing string as absent: most
 * return a freshly constructed default bean, while getDevice and getConfigOutExt return null.
 */
package vi.com.temon.model.prefs

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import d5.PrefKeys
import javax.inject.Inject
import vi.com.temon.app.App
import vi.com.temon.model.bean.ConfigDevBean
import vi.com.temon.model.bean.ConfigInfoBean
import vi.com.temon.model.bean.ConfigNetBean
import vi.com.temon.model.bean.ConfigOutExt
import vi.com.temon.model.bean.ConfigShowBean
import vi.com.temon.model.bean.ConfigUI
import vi.com.temon.model.bean.DeviceBean
import vi.com.temon.model.bean.LampBean
import vi.com.temon.model.bean.LiftHigh
import vi.com.temon.model.bean.SerialInfo
import vi.com.temon.model.bean.TempSendBean

class ImplPreferencesHelper @Inject constructor() : PreferencesHelper {

    private val SHAREDPREFERENCES_NAME = "temon_sp"
    /**
     * Opened from the application singleton when the helper is constructed, so App.instance has to
     * be available before this class is injected.
     */
    private val sharedPreferences: SharedPreferences = App.instance.getSharedPreferences(
        SHAREDPREFERENCES_NAME,
        Context.MODE_PRIVATE
    )
    /**
     * Shared Gson instance used for most of the JSON round trips below.
     */
    private val gson = Gson()

    override fun getDevice(): DeviceBean? {
        // A missing key yields the empty default, which maps to null here rather than to a default
        // DeviceBean.
        val json = sharedPreferences.getString(PrefKeys.keyDevice, "")
        return if (!TextUtils.isEmpty(json)) Gson().fromJson(json, DeviceBean::class.java) else null

    }

    override fun setDevice(deviceBean: DeviceBean?) {
        val json=gson.toJson(deviceBean)
        sharedPreferences.edit().putString(PrefKeys.keyDevice, json).apply()
    }

    override fun getFirstOpen(): Boolean {
        // Defaults to true, so a fresh install reports first open until setFirstOpen(false) is
        // stored.
        return sharedPreferences.getBoolean(PrefKeys.keyFirstOpen, true) }

    override fun setFirstOpen(firstOpen: Boolean) {
        sharedPreferences.edit().putBoolean(PrefKeys.keyFirstOpen, firstOpen).apply()
    }

    override fun setSerialInfo(serialInfo: SerialInfo?) {
        sharedPreferences
            .edit()
            .putString(PrefKeys.keySerialInfo, serialInfo?.let { gson.toJson(it) } ?: "")
            .apply()
    }

    override fun getSerialInfo(): SerialInfo? {

        val serialInfo = sharedPreferences.getString(PrefKeys.keySerialInfo, "")
        // A new SerialInfo is built on every call while nothing is stored, so changes made to that
        // default persist only if it is passed back to setSerialInfo.
        return if (TextUtils.isEmpty(serialInfo)) SerialInfo() else
            gson.fromJson(serialInfo, SerialInfo::class.java)

    }

    override fun setImei(imei: String?) {
        sharedPreferences.edit().putString(PrefKeys.keyImei, imei).apply()
    }

    override fun getImei(): String? {
        // Returns an empty string, not null, when no IMEI has been saved.
        return sharedPreferences.getString(PrefKeys.keyImei, "")
    }

    override fun isConfig(): Boolean {
        // Defaults to false until setConfig(true) is stored.
        return sharedPreferences.getBoolean(PrefKeys.keyConfig, false)
    }

    override fun setConfig(isConfig: Boolean) {
        sharedPreferences.edit().putBoolean(PrefKeys.keyConfig, isConfig).apply()
    }

    override fun getCashType(): Int {
        // Cash type reads as 0 when it has never been set.
        return sharedPreferences.getInt(PrefKeys.keyCashType, 0)
    }

    override fun setCashType(cashType: Int) {
        sharedPreferences.edit().putInt(PrefKeys.keyCashType, cashType).apply()
    }

    override fun isUseCash(): Boolean {
        return sharedPreferences.getBoolean(PrefKeys.keyUseCash, false)
    }

    override fun setUseCash(isUse: Boolean) {
        sharedPreferences.edit().putBoolean(PrefKeys.keyUseCash, isUse).apply()
    }

    override fun getTempSendBean(): TempSendBean? {
        val str = sharedPreferences.getString(PrefKeys.keyTempSend, "")
        // Example: after setTempSendBean(null) stores an empty string, this returns a new default
        // TempSendBean rather than null.
        return if (TextUtils.isEmpty(str)) TempSendBean() else
            gson.fromJson(str, TempSendBean::class.java)

    }

    override fun setTempSendBean(tempSendBean: TempSendBean?) {
        sharedPreferences.edit().putString(
            PrefKeys.keyTempSend,
            tempSendBean?.let { Gson().toJson(it) } ?: ""
        ).apply()
    }

    override fun getLampBean(): LampBean? {
        val strLamp = sharedPreferences.getString(PrefKeys.keyLamp, "")
        return if (TextUtils.isEmpty(strLamp)) LampBean() else
            gson.fromJson(strLamp, LampBean::class.java)

    }

    override fun setLampBean(bean: LampBean?) {
        sharedPreferences.edit().putString(PrefKeys.keyLamp, bean?.let { gson.toJson(it) } ?: "")
            .apply()
    }

    override fun setLiftData(bean: LiftHigh?) {
        sharedPreferences.edit().putString(PrefKeys.keyLift, bean?.let { gson.toJson(it) } ?: "").apply()
    }

    override fun getLiftData(): LiftHigh? {
        val json = sharedPreferences.getString(PrefKeys.keyLift, "")
        return if (TextUtils.isEmpty(json)) LiftHigh() else
            gson.fromJson(json, LiftHigh::class.java)

    }

    /**
     * This and the configuration getters that follow use the same rule: an empty stored string
     * yields a new default instance.
     */
    override fun getNetConfigBean(): ConfigNetBean? {

        val strNet = sharedPreferences.getString(PrefKeys.keyNetConfig, "")
        return if (TextUtils.isEmpty(strNet)) ConfigNetBean() else
            gson.fromJson(strNet, ConfigNetBean::class.java)

    }

    override fun setNetConfigBean(netBean: ConfigNetBean?) {
        sharedPreferences.edit()
            .putString(PrefKeys.keyNetConfig, netBean?.let { gson.toJson(it) } ?: "")
            .apply()
    }

    override fun getConfigDevBean(): ConfigDevBean? {
        val strDev = sharedPreferences.getString(PrefKeys.keyConfigDev, "")
        return if (TextUtils.isEmpty(strDev)) ConfigDevBean() else
            gson.fromJson(strDev, ConfigDevBean::class.java)

    }

    override fun setConfigDevBean(devBean: ConfigDevBean?) {
        sharedPreferences.edit().putString(
            PrefKeys.keyConfigDev, devBean?.let {
                gson.toJson(it)
            } ?: ""
        ).apply()
    }

    override fun getConfigInfoBean(): ConfigInfoBean? {
        val strInfo = sharedPreferences.getString(PrefKeys.keyConfigInfo, "")
        return if (TextUtils.isEmpty(strInfo)) ConfigInfoBean() else
            gson.fromJson(strInfo, ConfigInfoBean::class.java)

    }

    override fun setConfigInfoBean(infoBean: ConfigInfoBean?) {
        sharedPreferences.edit().putString(
            PrefKeys.keyConfigInfo, infoBean?.let {
                gson.toJson(it)
            } ?: ""
        ).apply()
    }

    override fun getConfigShowBean(): ConfigShowBean? {
        val showStr = sharedPreferences.getString(PrefKeys.keyConfigShow, "")
        return if (TextUtils.isEmpty(showStr)) ConfigShowBean() else
            gson.fromJson(showStr, ConfigShowBean::class.java)

    }

    override fun setConfigShowBean(showBean: ConfigShowBean?) {
        sharedPreferences.edit().putString(
            PrefKeys.keyConfigShow, showBean?.let {
                gson.toJson(it)
            } ?: ""
        ).apply()
    }

    override fun getConfigUI(): ConfigUI? {
        val uiStr = sharedPreferences.getString(PrefKeys.keyConfigUI, "")
        return if (TextUtils.isEmpty(uiStr)) ConfigUI() else
            gson.fromJson(uiStr, ConfigUI::class.java)

    }

    override fun setConfigUI(ui: ConfigUI?) {
        sharedPreferences.edit().putString(
            PrefKeys.keyConfigUI, ui?.let {
                gson.toJson(it)
            } ?: ""
        ).apply()
    }

    override fun getConfigOutExt(): ConfigOutExt? {
        val outStr = sharedPreferences.getString(PrefKeys.keyConfigOutExt, "")
        // Unlike the other configuration getters, an empty or missing value yields null here, so
        // callers have to handle absence.
        return if (TextUtils.isEmpty(outStr)) null else gson.fromJson(
            outStr,
            ConfigOutExt::class.java
        )
    }

    /**
     * Null is stored as an empty string, which makes getConfigOutExt return null.
     */
    override fun setConfigOutExt(bean: ConfigOutExt?) {
        sharedPreferences.edit().putString(
            PrefKeys.keyConfigOutExt, bean?.let {
                gson.toJson(it)
            } ?: ""
        ).apply()
    }

    override fun getRestartAppCount(): Int {
        // The counter defaults to 0, and the caller supplies each new value because nothing here
        // increments it.
        return sharedPreferences.getInt(PrefKeys.keyRestartAppCount,0)
    }

    override fun setRestartAppCount(i: Int) {
        sharedPreferences.edit().putInt(PrefKeys.keyRestartAppCount,i).apply()
    }


}
