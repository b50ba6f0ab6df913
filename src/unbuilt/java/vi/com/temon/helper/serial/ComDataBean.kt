/*
 * Groups plain holders that Gson can fill from JSON: lift position and switch states, three
 * temperatures with their high and low set points, channel and light results, and a version with a
 * test mode. The field names serve as JSON keys, except mSwitch, which is read from "switch".
 */
package vi.com.temon.helper.serial

import com.google.gson.annotations.SerializedName

class ComDataBean {


    class Lift {
        var Position = 0
        var mtype: String? = null
        @SerializedName("switch")
        var mSwitch: IntArray? = null
    }

    class Temp {
        var version: String? = null
        var wkcmd = 0
        var tmp1 = 0
        var tmp1SetH = 0
        var tmp1SetL = 0
        var tmp2 = 0
        var tmp2SetH = 0
        var tmp2SetL = 0
        var tmp3 = 0
        var tmp3SetH = 0
        var tmp3SetL = 0
    }


    class DataStatus {
        // 开关状态
        var channelResult: Int = 0
        // 灯光状态
        var lightResult: Int = 0
    }

    class Version {
        // 货道板版本
        var Version: String? = null

        // 测试模式
        var Testmode: Int = 0
    }
}
