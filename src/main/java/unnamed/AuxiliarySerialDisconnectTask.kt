/*
 * Function object that disconnects the auxiliary serial manager when invoked.
 */
package unnamed

import com.syravio.temon_base.helper.serial.AuxiliarySerialManager

internal object AuxiliarySerialDisconnectTask : () -> Unit {
    override fun invoke() {
        AuxiliarySerialManager.disconnect()
    }
}
