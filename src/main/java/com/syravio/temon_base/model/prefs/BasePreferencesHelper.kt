/*
 * Declares the storage contract for device settings as typed properties and methods, so callers
 * read and write values without handling keys or serialization. It holds flags such as first open
 * and the function switches, identity strings, and nullable config objects for the network, UI,
 * upload, board control and MQTT. Some values use getter and setter methods instead of properties.
 * Serial info can be assigned as a property or saved through a call that returns a Boolean, and
 * there is a check for a cached copy.
 */
package com.syravio.temon_base.model.prefs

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

interface BasePreferencesHelper {

    var firstOpen: Boolean

    /** Custom-function switches (settings page /temon_set/custom_func); both default to off. */
    var nailMachineEnabled: Boolean
    var douyinCouponEnabled: Boolean

    /** Voice prompts on (default) or off. */
    var voiceEnabled: Boolean

    /** Sound of the ad videos (bottom-ad template); off unless stored on. */
    fun getAdVideoSoundEnabled(): Boolean

    /**
     * The config objects below are nullable, so callers must handle the unset case.
     */
    var configDevBean: ConfigDevBean?

    var configUploadBean: ConfigUploadBean?

    var isConfig: Boolean

    var imei: String?

    var device: DeviceBean?

    var netConfigBean: ConfigNetBean?

    var configInfoBean: ConfigInfoBean?

    var configShowBean: ConfigShowBean?

    var configUI: ConfigUI?

    var tempSendBean: TempSendBean?

    var environmentControlSource: EnvironmentControlSource?

    var configOutExt: com.syravio.temon_base.model.bean.ConfigOutExt?

    /** Board extra settings (kept in BoardExtraSettingsStore). */
    var onboardTempConfig: com.syravio.temon_base.helper.serial.mainboard.core.OnboardTempConfig?

    var thermostatControlConfig: com.syravio.temon_base.helper.serial.mainboard.control.ThermostatControlConfig?

    var lightControlConfig: com.syravio.temon_base.helper.serial.mainboard.control.LightControlConfig?

    var easyTouchEnvironmentConfig: com.syravio.temon_mainboard.core.EasyTouchEnvironmentConfig?

    var mqttConnectProfile: MqttConnectProfileBean?

    fun clearCurrentMqttConnectProfile()

    /** Sealed device HTTP signing credential (DeviceHttpAuthManager); null when none is stored. */
    fun getDeviceHttpAuthPayload(): String?

    fun setDeviceHttpAuthPayload(payload: String?)

    /**
     * Returns a Boolean so callers can tell whether the save succeeded, which assigning the
     * serialInfo property cannot report.
     */
    fun saveSerialInfo(serialInfo: SerialInfo?): Boolean

    var serialInfo: SerialInfo?

    fun hasSerialInfoCache(): Boolean

}
