/*
 * Builds the hex strings for commands to the serial boards, one method per command. JSON-protocol
 * commands go into a HashMap, are turned into JSON by Gson and are hex-encoded with
 * SerialDataUtils.stringToHexString. The other commands pass an address, a command code and a
 * parameter string to S101Command or S427Command. Nothing is sent from here and no state is kept
 * beyond the shared Gson, so the methods can be called in any order.
 */
package vi.com.temon.helper.serial

import com.google.gson.Gson
import com.vi.vioserial.util.SerialDataUtils

object ComSendData {
    private val mGson = Gson()

    fun setTemp(isCold: Boolean, coldUp: Int, coldLow: Int, isDefrost: Boolean,
                df: Int, df2: Int, isHot: Boolean, hot: Int, hot2: Int)
            :String {
        // Each pair is included only when its flag is set, so with all three flags false this
        // yields the same command as clearTempSet; HashMap does not fix the key order in the JSON.
        val cmd = HashMap<String, Any>()
        cmd.put("wkcmd", 1)
        if (isCold) {
            cmd.put("Upper1", coldUp)
            cmd.put("Lower1", coldLow)
        }
        if (isDefrost) {
            cmd.put("Upper2", df)
            cmd.put("Lower2", df2)
        }
        if (isHot) {
            cmd.put("Upper3", hot)
            cmd.put("Lower3", hot2)
        }
        val json = mGson.toJson(cmd)
        val send = SerialDataUtils.stringToHexString(json)
        return send
    }

    fun clearTempSet():String{
        val cmd = HashMap<String, Any>()
        cmd.put("wkcmd", 1)
        val json = mGson.toJson(cmd)
        val send = SerialDataUtils.stringToHexString(json)
        return send
    }

    fun readTemp():String{
        val cmd = HashMap<String, Any>()
        cmd.put("wkcmd", 2)
        val json = mGson.toJson(cmd)
        val send = SerialDataUtils.stringToHexString(json)
        return send
    }

    fun restartSerial427():String{
        return S427Command.getSerialDataHEX("1", "Relay3", "1")
    }

    fun readSpring101(channel: String):String{
        var addr: Int
        try {
            // The board address is the hundreds part of the channel: "305" gives 3, while "1205"
            // (12), "42" (0) or a non-number fall back to address 1.
            addr = channel.toInt()/100
            if (addr < 1 || addr > 9) {
                addr = 1
            }
        } catch (e: Exception) {
            addr = 1
        }
        val s = S101Command.getSerialDataHEX(addr.toString()+"", "03")
        return s
    }

    fun readSpring427(channel: String, lightType: Int):String{
        var addr: Int
        try {
            addr = channel.toInt()/100
            if (addr < 1 || addr > 9) {
                addr = 1
            }
        } catch (e: Exception) {
            addr = 1
        }
        // A lightType of 0 asks for the channel open status; any other value is sent as the light
        // sensor parameter.
        val s = if(lightType == 0){
            S427Command.getSerialDataHEX(addr.toString()+"", "ChannelopenStatus", "1")
        } else {
            S427Command.getSerialDataHEX(addr.toString()+"", "ReadLightSensor", lightType.toString()+"")
        }
        return s
    }

    fun readVersion427():String{
        return S427Command.getSerialDataHEX("1", "Readversion", "1")
    }

    fun readVersion101():String{
        return S101Command.getSerialDataHEX("1", "01")
    }

    fun readTemp101():String{
        return S101Command.getSerialDataHEX("1", "07")
    }



    fun lightRead():String{
        return S101Command.getSerialDataHEX("1", "1B")
    }
    fun lightClose():String{
        return S101Command.getSerialDataHEX("1", "1C")
    }
    fun lightOpen():String{
        return S101Command.getSerialDataHEX("1", "1A")
    }
    fun openChannel427(chNum: String):String{
        // Same address rule as readSpring101, but without the try, so a non-numeric chNum throws
        // NumberFormatException to the caller.
        var addr: Int = chNum.toInt()/100
        if (addr < 1 || addr > 9) {
            addr = 1
        }
         return S427Command.getSerialDataHEX(addr.toString()+"", "Channelopen", chNum)
    }
    fun openChannel101(chNum: String, motorType: Int, lightType: Int):String{
        var addr: Int = chNum.toInt()/100
        if (addr < 1 || addr > 9) {
            addr = 1
        }

        // The slot is the last two digits minus 10, floored at 0, written as two hex digits: "215"
        // gives 5, so "05". A motorType of 1 and a lightType of 0 then make the parameter
        // "050100".
        var c = chNum.toInt()%100-10
        if(c<0){c = 0}
        var hex = Integer.toHexString(c)
        if(hex.length == 1){hex = "0$hex"}

        var bit1 = "0$motorType"
        var bit2 = "0$lightType"
        var str = hex+bit1+bit2
        return S101Command.getSerialDataHEX(addr.toString()+"", "05", str)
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


    fun openLock101(type: Int):String{
        var param = "05"
        // Switch index 5 with the given type under code "08": type 1 makes "0501", the same frame
        // that openSwitch101(5, 1) builds.
        param += "0$type"
        val sendStr = S101Command.getSerialDataHEX("1", "08", param)
        return sendStr
    }
    fun openLock427(type: Int):String{
        var param:Int = type
        // A type of 0 is sent to Relay1 as 2; other values pass through unchanged.
        if(type==0){param = 2}
        val sendStr = S427Command.getSerialDataHEX("1", "Relay1", param.toString()+"")
        return sendStr
    }

    fun openSwitch101(switchIndex: Int, type: Int):String{
        // Both fields get one leading 0, so each stays two characters wide only for values 0 to 9.
        var param = "0$switchIndex"
        param += "0$type"
        val sendStr = S101Command.getSerialDataHEX("1", "08", param)
        return sendStr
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
     * Equal to testLift(500, 0): cmd 0 with pwm 500 and dir 0.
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

    fun otherTemp(map: Map<String, Any>):String{
        // The caller's map is serialized as given, with no wkcmd added here.
        val json = mGson.toJson(map)
        val send = SerialDataUtils.stringToHexString(json)
        return send
    }

}
