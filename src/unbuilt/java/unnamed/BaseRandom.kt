package unnamed

import java.io.Serializable

/**
 * Abstract base class for random number generator implementations.
 */
@SinceKotlin("1.3")
public abstract class BaseRandom {

    /**
     * Generates a random Int.
     */
    public abstract fun nextInt2(): Int

    public abstract fun nextIntUntil(until: Int): Int

    /**
     * Generates an Int in the range from [from] (inclusive) to [until] (exclusive).
     *
     * The default implementation generates numbers distinctly depending on the range width `until - from`:
     * - if the range width is a power of 2, it calls [nextBits] once;
     * - otherwise, it calls [nextInt2] enough times (a variable number) until the generated number fits the range.
     */
    public open fun nextIntBetween(from: Int, until: Int): Int {
        checkRangeNotEmpty(from, until)
        val range = until - from

        // A width of exactly 2^31 overflows to Int.MIN_VALUE and is still handled here as a power
        // of two. Wider ranges take the else branch.
        if (range > 0 || range == Integer.MIN_VALUE) {
            val r =
                if (range and -range == range) {
                    // range is a power of 2
                    nextBits(floorLog2(range))
                } else {
                    var bits: Int
                    var value: Int
                    // Reject draws that fall into the incomplete last block of the range
                    do {
                        // ushr 1 gives a non-negative 31-bit draw.
                        bits = nextInt2() ushr 1
                        value = bits % range
                    } while (bits - value + (range - 1) < 0)
                    value
                }
            return from + r
        } else {
            // The width exceeds 2^31 here, so each full Int draw lands in range more than half the
            // time.
            while (true) {
                val rnd = nextInt2()
                if (from <= rnd && rnd < until) return rnd
            }
        }
    }

    public abstract fun nextBits(bitCount: Int): Int

    public abstract fun nextBoolean2(): Boolean

    /** The default random number generator, delegating to a platform instance. */
    companion object Default : BaseRandom(), Serializable {
        private val defaultRandom: BaseRandom = PlatformRandom.createRandom()

        override fun nextInt2() = defaultRandom.nextInt2()
        override fun nextIntUntil(until: Int): Int = defaultRandom.nextIntUntil(until)
        override fun nextIntBetween(from: Int, until: Int): Int = defaultRandom.nextIntBetween(from, until)

        override fun nextBits(bitCount: Int) = defaultRandom.nextBits(bitCount)
        override fun nextBoolean2(): Boolean = defaultRandom.nextBoolean2()

        private object DefaultSerialized : java.io.Serializable {
            private const val serialVersionUID: Long = 0L
            private fun readResolve(): Any = BaseRandom.Default
        }

        /**
         * Serialization writes this marker, and readResolve returns the existing Default, so
         * deserializing never creates a second instance.
         */
        private fun writeReplace(): Any = DefaultSerialized
    }
}
