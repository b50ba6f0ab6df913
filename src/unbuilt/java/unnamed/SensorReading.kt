/*
 * Mutable holder for one address's humidity value and success flag.
 */
package unnamed

class SensorReading {
    var address: Int = 0
    var humidity: Int = 0
    var success: Boolean = true
}
