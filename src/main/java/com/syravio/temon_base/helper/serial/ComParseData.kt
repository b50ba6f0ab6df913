/*
 * Decodes JSON frames received on the configured serial ports into typed beans. A frame is
 * accepted only when its port matches the port name stored in preferences: temperature and
 * humidity come from the temperature serial, and lift data comes from the lift serial.
 */
package com.syravio.temon_base.helper.serial

import com.google.gson.Gson
import com.syravio.temon_mainboard.codec.SerialDataUtils
import com.syravio.temon_base.model.bean.SerialInfo
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.koin.core.context.GlobalContext
import unnamed.DeviceTemperature

/**
 * 串口数据解析工具
 */
object ComParseData {
    private val gson = Gson()

    /**
     * 解析温度数据
     *
     * @param port 串口号
     * @param hexData 16进制数据
     * @return DeviceTemperature 对象或 null
     */
    fun parseTemp(port: String?, hexData: String?): DeviceTemperature? {
        val ck = getSerialInfo()?.tempSerial?.ck

        return if (port == ck) {
            decode(hexData, DeviceTemperature::class.java)
        } else {
            null
        }
    }

    /**
     * 解析湿度数据（与温度同一温控板串口）
     */
    fun parseHumidity(port: String?, hexData: String?): ComDataBean.Humidity? {
        return if (port == getSerialInfo()?.tempSerial?.ck) {
            decode(hexData, ComDataBean.Humidity::class.java)
        } else {
            null
        }
    }

    /**
     * 解析升降板数据（只解析来自所配置升降板串口的数据）
     */
    fun parseLift(port: String?, hexData: String?): ComDataBean.Lift? {
        return if (port == getSerialInfo()?.liftSerial?.ck) {
            decode(hexData, ComDataBean.Lift::class.java)
        } else {
            null
        }
    }

    /**
     * 解析单个 JSON 数据
     */
    private fun <T> decode(hexData: String?, type: Class<T>): T? {
        // Any failure while turning the hex into text or parsing the JSON yields null instead of
        // an exception.
        return runCatching {
            gson.fromJson(SerialDataUtils.hexStringToString(hexData), type)
        }.getOrNull()
    }

    private fun getSerialInfo(): SerialInfo? {
        // Preferences are read from the Koin root scope on every call, so a changed port setting
        // applies to the next frame; if the lookup throws, the result is null.
        return runCatching {
            GlobalContext.get().scopeRegistry.rootScope.get<BasePreferencesHelper>().serialInfo
        }.getOrNull()
    }
}
