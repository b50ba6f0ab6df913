package unnamed

/**
 * What the home screen last saw at run time: the network type and signal level from the signal
 * helper, the last temperature snapshot, and the device number.
 */
object RuntimeInfo {
    @Volatile
    var network: String = ""

    @Volatile
    var signalLevel: Int? = null

    @Volatile
    var temperature: DeviceTemperature? = null

    /** The stored device number (preferences, else IMEI/serial/Android ID); null before Koin runs. */
    val deviceNumber: String?
        get() = AppInfoProvider.getImei()
}
