/*
 * Declares port listing, suspending open, close and send by port name, and a collectable flow of
 * SerialFrame values; open returns an Int code that callers can compare with OPEN_OK.
 */
package unnamed

interface SerialPortApi {
    fun availablePorts(): List<String>

    suspend fun open(port: String, baudRate: Int, sendIntervalMs: Long): Int

    suspend fun close(port: String)

    suspend fun send(port: String, bytes: ByteArray): Boolean

    val frames: CollectableFlow<SerialFrame>

    companion object {
        const val USE_DEFAULT_SEND_INTERVAL = -1L
        const val OPEN_OK = 0
    }
}
