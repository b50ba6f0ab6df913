/*
 * Function object that disconnects the MQTT manager when invoked.
 */
package unnamed

import com.syravio.temon_base.component.MqttManager

internal object MqttDisconnectTask : () -> Unit {
    override fun invoke() {
        MqttManager.disconnect()
    }
}
