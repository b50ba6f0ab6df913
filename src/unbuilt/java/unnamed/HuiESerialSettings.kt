/*
 * Holds serial port settings that implement SerialDevice, with defaults of 115200 baud, no
 * encryption and a shipTime of 8. The properties are private and have no setters, so a changed
 * setting needs a data class copy.
 */
package unnamed

data class HuiESerialSettings(
    private var driverId: String? = null,
    private var displayName: String? = null,
    private var port: String? = null,
    private var baudRate: Int = 115200,
    private var encrypted: Boolean = false,
    private val shipTime: Int = 8
) : SerialDevice {

    override fun getBaudRate(): Int {
        return baudRate
    }

    override fun getPort(): String? {
        return port
    }

    override fun isEncrypted(): Boolean {
        return encrypted
    }

    fun getDisplayName(): String? {
        return displayName
    }

    fun getDriverId(): String? {
        return driverId
    }

    fun getShipTime(): Int {
        return shipTime
    }
}
