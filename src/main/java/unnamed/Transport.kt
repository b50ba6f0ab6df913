/*
 * Sink for log events; start and close default to no-ops.
 */
package unnamed

import java.io.IOException

interface Transport {
    fun start() {}

    @Throws(IOException::class)
    fun write(event: LogEvent)

    fun flush()

    fun close() {}
}
