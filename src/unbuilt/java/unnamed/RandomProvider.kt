/*
 * Supplies each calling thread its own Random through thread-local storage.
 */
package unnamed

import java.util.Random

class RandomProvider : RandomSource() {

    @JvmField
    val storage: ThreadRandomStorage = ThreadRandomStorage()

    override val random: Random
        get() = storage.get()
}
