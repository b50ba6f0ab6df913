/*
 * Lazy holding a value that already exists, so it always reports itself initialized.
 */
package unnamed

import java.io.Serializable

class InitializedLazy<T>(override val value: T) : Lazy<T>, Serializable {
    override fun isInitialized(): Boolean = true

    override fun toString(): String = value.toString()
}
