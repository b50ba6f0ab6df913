/*
 * Plain mutable holders for main board readings and settings, with no logic; fields start at zero,
 * null or true until a caller fills them.
 */
package com.syravio.temon_mainboard.model

class ComDataBean {


    class Adh815Config {
        var address = 0
        var lineSequence = 0
        var positiveNegative = 0
        var runMode = 0
        var motorThresholdScale = 0
    }

    class Humidity {
        var address = 0
        var humidity = 0
        /**
         * Defaults to true, so a reading left unset counts as successful.
         */
        var success = true
    }

    class Temp {
        var wkcmd:Int = 0
        var version:String? = null
        var address = 0
        var tmp1 = 0
        var tmp1SetH = 0
        var tmp1SetL = 0
        var tmp2 = 0
        var tmp2SetH = 0
        var tmp2SetL = 0
        var tmp3 = 0
        var tmp3SetH = 0
        var tmp3SetL = 0
        /**
         * Nullable, unlike the zone fields, so a missing cabinet value stays distinct from zero.
         */
        var cabinetTemp:Int? = null
    }

    class DataStatus{
        var protocolDetectionCode:Int? = null
        var protocolStateCode:Int? = null
        var protocolCode:Int? = null
        var channelNo:Int? = null
    }

    class Version{
        var Version:String? = null
        var Testmode = 0
    }
}
