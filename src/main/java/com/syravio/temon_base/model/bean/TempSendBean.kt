/*
 * Serializable per-channel upper and lower limits with use flags; time, mType and clientID can
 * only be set inside the class.
 */
package com.syravio.temon_base.model.bean

import java.io.Serializable

class TempSendBean: Serializable {
    var time:String ?= null //时间
        private set
    var mType:String ?= null
        private set
    var clientID:String ?= null
        private set

    var Upper3 = 0
    var Lower1 = 3
    var Lower2 = -10
    var auto = 0

    var useT3 = false

    var Upper1 = 5
    var Upper2 = -1
    var Lower3 = 0

    var useT1 = true
    var useT2 = true
}
