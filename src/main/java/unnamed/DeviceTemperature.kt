package unnamed

/**
 * A temperature reading of the device itself, in whole degrees Celsius.
 */
class DeviceTemperature(private val degrees: Int) {
    fun celsius(): Int = degrees

    override fun toString(): String = "DeviceTemperature($degrees°C)"
}
