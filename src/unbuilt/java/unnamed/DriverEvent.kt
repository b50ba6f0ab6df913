/*
 * Sealed set of events a driver emits: raw serial frames, version, temperature and humidity
 * readings, connection and general diagnostics, diagnostic snapshots and vend callbacks. Each case
 * except FrameReceived names its source driverId, and Diagnostic allows that id to be null.
 */
package unnamed

sealed class DriverEvent {
    data class FrameReceived(val frame: SerialFrame) : DriverEvent()
    data class VersionReceived(val driverId: String, val version: ExtraInfo) : DriverEvent()
    data class TemperatureReceived(val driverId: String, val temperature: DeviceTemperature) : DriverEvent()
    data class HumidityReceived(val driverId: String, val humidity: SensorReading) : DriverEvent()
    data class ConnectionDiagnostic(val driverId: String, val port: String?, val message: String) : DriverEvent()
    data class Diagnostic(val driverId: String?, val message: String) : DriverEvent()
    /**
     * Snapshot and error both default to null, so an instance may carry either, both or neither.
     */
    data class FujiDiagnostic(
        val driverId: String,
        val snapshot: FujiDiagnosticSnapshot? = null,
        val error: String? = null,
    ) : DriverEvent()

    data class VendCallback(
        val driverId: String,
        val channel: String,
        val success: Boolean,
        val code: Int,
        val message: String,
        val failure: VendFailure? = null,
    ) : DriverEvent()
}
