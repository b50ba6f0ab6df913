package unnamed

/**
 * A temperature reading of the device itself, in whole degrees Celsius; or (no-arg form, also
 * decoded by Gson from the temperature serial board) a snapshot of the cabinet's three sensors:
 * channel 1..3 with [reading] is a single-sensor reading, any other channel a full snapshot.
 */
class DeviceTemperature(private val degrees: Int) {
    constructor() : this(0)

    var status: Int = 0
    var channel: Int = 0
    var reading: Int? = null
    var temperature1: Int = 0
    var temperature2: Int = 0
    var temperature3: Int = 0
    var target1: Int? = null
    var mode1: Int? = null
    var target2: Int? = null
    var mode2: Int? = null
    var target3: Int? = null
    var mode3: Int? = null
    var rawData: String? = null

    fun celsius(): Int = degrees

    override fun toString(): String = "DeviceTemperature($degrees°C)"
}
