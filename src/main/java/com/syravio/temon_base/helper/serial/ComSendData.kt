/*
 * Builds the command frames sent to the serial boards. Each method fills a map, serialises it to
 * JSON with Gson and passes the text through SerialDataUtils.stringToHexString. Callers such as
 * AuxiliarySerialManager decode that result with HexCodec before sending it.
 */
package com.syravio.temon_base.helper.serial

import com.google.gson.Gson
import com.syravio.temon_mainboard.codec.SerialDataUtils
import java.util.HashMap

/**
 * 串口发送内容
 */
object ComSendData {
    /**
     * Every builder shares this instance. Each map is a HashMap, so the JSON field order follows
     * hash iteration and not the order of the put calls.
     */
    private var mGson: Gson = Gson()

    /**
     * 清除温度设置
     */
    fun clearTempSet(): String {
        // This produces the same frame as setTemp with all three flags false, since in both cases
        // only wkcmd 1 is sent.
        val sendMap = HashMap<String, Any>()
        sendMap["wkcmd"] = 1
        return SerialDataUtils.stringToHexString(mGson.toJson(sendMap))
    }

    /**
     * 设置其他温度
     */
    fun otherTemp(map: Map<String, Any>): String {
        // The caller's map is serialised as it is, with no wkcmd added.
        return SerialDataUtils.stringToHexString(mGson.toJson(map))
    }

    /**
     * 读取温度
     */
    fun readTemp(): String {
        val sendMap = HashMap<String, Any>()
        sendMap["wkcmd"] = 2
        return SerialDataUtils.stringToHexString(mGson.toJson(sendMap))
    }

    /**
     * 设置温度
     *
     * @param isCold 是否下发第1组上下限
     * @param upper1 第1组上限
     * @param lower1 第1组下限
     * @param isDefrost 是否下发第2组上下限
     * @param upper2 第2组上限
     * @param lower2 第2组下限
     * @param isHot 是否下发第3组上下限
     * @param upper3 第3组上限
     * @param lower3 第3组下限
     */
    fun setTemp(
        isCold: Boolean,
        upper1: Int,
        lower1: Int,
        isDefrost: Boolean,
        upper2: Int,
        lower2: Int,
        isHot: Boolean,
        upper3: Int,
        lower3: Int,
    ): String {
        val sendMap = HashMap<String, Any>()
        sendMap["wkcmd"] = 1
        // Each group is sent only when its flag is set. For example, isCold true with the other
        // two false gives wkcmd 1 with Upper1 and Lower1 only.
        if (isCold) {
            sendMap["Upper1"] = upper1
            sendMap["Lower1"] = lower1
        }
        if (isDefrost) {
            sendMap["Upper2"] = upper2
            sendMap["Lower2"] = lower2
        }
        if (isHot) {
            sendMap["Upper3"] = upper3
            sendMap["Lower3"] = lower3
        }
        return SerialDataUtils.stringToHexString(mGson.toJson(sendMap))
    }

    fun getHigh():String{
        val cmd = HashMap<String, Any>()
        cmd.put("cmd", 5)
        cmd.put("add", 1)
        val json = mGson.toJson(cmd)
        return SerialDataUtils.stringToHexString(json)
    }

    fun highCmd(high: Int):String{
        val cmd = HashMap<String, Any>()
        cmd.put("add", 1)
        cmd.put("cmd", 1)
        cmd.put("High", high)
        val json = mGson.toJson(cmd)
        return SerialDataUtils.stringToHexString(json)
    }

    fun testLift(pwm: Int, dir:Int):String{
        val cmd = HashMap<String, Any>()
        cmd.put("cmd", 0)
        cmd.put("pwm", pwm)
        cmd.put("dir", dir)
        cmd.put("add", 1)
        val json = mGson.toJson(cmd)
        return SerialDataUtils.stringToHexString(json)
    }

    /**
     * Builds the same fields as testLift(500, 0).
     */
    fun downCmd():String{
        val cmd = HashMap<String, Any>()
        cmd.put("add", 1)
        cmd.put("cmd", 0)
        cmd.put("pwm", 500)
        cmd.put("dir", 0)
        val json = mGson.toJson(cmd)
        return SerialDataUtils.stringToHexString(json)
    }

    fun doorCmd(door: Int, light: Int):String{
        val cmd = HashMap<String, Any>()
        cmd.put("cmd", 3)
        cmd.put("door", door)
        cmd.put("light", light)
        cmd.put("add", 1)
        val json = mGson.toJson(cmd)
        return SerialDataUtils.stringToHexString(json)
    }
}
