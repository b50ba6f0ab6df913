package com.syravio.temon_base.model.bean

import com.syravio.temon_base.helper.serial.mainboard.core.Adh815HardwareConfig
import com.syravio.temon_base.helper.serial.mainboard.core.M102HardwareConfig
import com.syravio.temon_base.helper.serial.mainboard.core.TcnHardwareConfig
import java.io.Serializable

/**
 * Settings of one cabinet (main machine or extension) of the main board: channel type (1 motor,
 * 2 lock), drop-light type, DC lock, run mode, reverse wiring and the board-specific hardware sets.
 */
class OutExt : Serializable {
    var index: Int = 0
    var name: String? = null
    var chType: Int = 0
    var lightType: Int = 0
    var dcLock: Int = 0
    var runMode: Int = 0
    var reverseWiring: Int = 0
    var tcn: TcnHardwareConfig? = null
    var m102: M102HardwareConfig? = null
    var adh815: Adh815HardwareConfig? = null
}
