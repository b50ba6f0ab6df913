/*
 * Holds a value that is computed on first read and shared across threads without locking. The
 * Singleton sentinel in b means the value is not computed yet. Racing readers may each run the
 * initializer, but a compare-and-set stores only the first result, and every reader returns that
 * stored value.
 */
package unnamed

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

@Suppress("UNCHECKED_CAST")
class LazyValue<T>(initializer: Function0<T>) : ValueHolder2<T>, Serializable {

    companion object {
        // the field is looked up by its name "b"
        private val VALUE_UPDATER: AtomicReferenceFieldUpdater<LazyValue<*>, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(LazyValue::class.java, Any::class.java, "b")
    }

    @Volatile
    private var initializer: Function0<T>? = initializer

    @Volatile
    private var b: Any? = Singleton
    private val lock: Any = Singleton

    /**
     * Serialization writes an InitializedLazy of the value, which forces the value to be computed
     * first.
     */
    private fun writeReplace(): Any = InitializedLazy(value)
    override val isReady: Boolean
        get() = b !== Singleton

    override val value: T
        get() {
            val v = b
            if (v !== Singleton) return v as T

            // A null snapshot means another thread has already stored a value and cleared the
            // initializer.
            val initializerSnapshot = this.initializer
            if (initializerSnapshot != null) {
                val newValue = initializerSnapshot()
                if (VALUE_UPDATER.compareAndSet(this, Singleton, newValue)) {
                    initializer = null
                    return newValue
                }
            }

            return b as T // the winner wins
        }

    override fun toString(): String =
        if (isReady) value.toString() else "Lazy value not initialized yet."
}
