/*
 * Computes the value at most once with double-checked locking: a volatile read of stored skips
 * locking once it is set, and the second check inside synchronized(lock) stops two threads from
 * both running initializer. Singleton marks the unset state. After the first run the initializer
 * reference is cleared, and serialization writes an InitializedLazy of the value, which forces
 * initialization.
 */
package unnamed

import java.io.Serializable

/**
 * An implementation of [ValueHolder2] that uses an intermediate [lock] to synchronize the access to the value
 */
internal class LockedLazy<out T>(initializer: () -> T, lock: Any? = null) : ValueHolder2<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    @Volatile
    private var stored: Any? = Singleton
    private val lock: Any = lock ?: this

    @Suppress("UNCHECKED_CAST")
    override val value: T
        get() {
            val value = stored
            if (value !== Singleton) {
                return value as T
            }

            synchronized(lock) {
                val value1 = stored
                if (value1 !== Singleton) {
                    return value1 as T
                }

                val value0 = initializer!!()
                stored = value0
                initializer = null
                return value0
            }
        }

    override fun isReady(): Boolean = stored !== Singleton

    override fun toString(): String = if (isReady()) value.toString() else "Lazy value not initialized yet."

    private fun writeReplace(): Any = InitializedLazy(value)
}
