/*
 * Wraps a Java class with a module name so it can serve as a ClassProvider. Equality, hash and
 * text use only the wrapped class.
 */
package unnamed

@SinceKotlin("1.1")
class ClassReflectionWrapper(
    @JvmField val jClass: Class<*>,
    @JvmField val moduleName: String,
) : ClassProvider {
    override fun targetClass(): Class<*> = jClass

    override fun equals(other: Any?): Boolean {
        return if (other is ClassReflectionWrapper) {
            targetClass().equals(other.targetClass())
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return targetClass().hashCode()
    }

    override fun toString(): String {
        // Two wrappers around the same class but with different module names are equal and print
        // the same.
        return targetClass().toString() + " (Kotlin reflection is not available)"
    }
}
