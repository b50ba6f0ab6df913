/*
 * Groups plain holder classes for serial board data, shaped for Gson mapping; every field is
 * mutable and defaulted, with nullable ones starting as null and numbers starting at zero.
 */
package com.syravio.temon_base.helper.serial

import com.google.gson.annotations.SerializedName

class ComDataBean {
    class DataStatus {
        var channelResult = 0
        var lightResult = 0
        var channelNo: Int? = null
    }

    class Lift {
        var Position = 0

        /**
         * Gson reads and writes this field under the JSON key switch, a reserved word in Kotlin.
         */
        @SerializedName("switch")
        var mSwitch: IntArray? = null

        var mtype: String? = null
    }

    class Temp {
        var address = 0
        var cabinetTemp: Int? = null
        var tmp1 = 0
        var tmp1SetL = 0
        var tmp1SetH = 0
        var tmp2 = 0
        var tmp2SetL = 0
        var tmp2SetH = 0
        var tmp3 = 0
        var tmp3SetL = 0
        var tmp3SetH = 0
        var version: String? = null
        var wkcmd = 0
    }

    class Humidity {
        var humidity = 0
        var address = 0
        /**
         * Starts true, so a Humidity whose flag is never set reads as successful.
         */
        var success = true
    }

    class Adh815Config {
        var address = 0
        var positiveNegative = 0
        var lineSequence = 0
        var runMode = 0
        var motorThresholdScale = 0
    }

    class Version {
        var Version: String? = null
        var Testmode = 0
    }
}
