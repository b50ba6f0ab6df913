/*
 * Issues serials from a counter that starts at a random value and wraps at 250,000; each serial is
 * the counter shifted left two bits, with the type's low two bits below it.
 */
package unnamed

import java.util.Random

object SerialGenerator {
    private const val SERIAL_COUNT = 250_000
    const val TYPE_TTO = 0x0001

    private var sequence = Random().nextInt(SERIAL_COUNT)

    @Synchronized
    fun nextSerial(type: Int): Int {
        val serial = sequence
        sequence = (sequence + 1) % SERIAL_COUNT
        val typeFlags = type and 0x0003
        return (serial shl 2) or typeFlags
    }
}
