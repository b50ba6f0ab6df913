/*
 * Groups three Serial settings labelled main board, temperature control board and lift board.
 */
package vi.com.temon.model.bean

import config.AppConfig
import java.io.Serializable

class SerialInfo : Serializable {
    /**
     * Only the main entry starts enabled and gets btl 9600; the others keep the default 0.
     */
    var mainSerial: Serial = Serial(true, "主板", AppConfig.mainCk(), 9600)
    var tempSerial: Serial = Serial(false, "温控板", AppConfig.tempCk())
    var liftSerial: Serial = Serial(false, "升降板", AppConfig.liftCk())
}
