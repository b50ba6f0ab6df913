/*
 * Serializable settings for one group of a remote board. The plain Int fields default to 0, while
 * runMode, m102MicroSwitchDelay and the Adh815, M102 and Tcn hardware configs stay null unless
 * they are set.
 */
package com.syravio.temon_base.model.bean

import com.syravio.temon_base.helper.serial.mainboard.core.Adh815HardwareConfig
import com.syravio.temon_base.helper.serial.mainboard.core.M102HardwareConfig
import com.syravio.temon_base.helper.serial.mainboard.core.TcnHardwareConfig
import java.io.Serializable

class RemoteBoardConfigGroup : Serializable {
    var channelType: Int = 0
    var lightType: Int = 0
    var index: Int = 0
    var runMode: Int? = null
    var reverseWiring: Int = 0
    var dcLock: Int = 0
    var m102MicroSwitchDelay: Int? = null
    var adh815: Adh815HardwareConfig? = null
    var m102: M102HardwareConfig? = null
    var tcn: TcnHardwareConfig? = null
}
