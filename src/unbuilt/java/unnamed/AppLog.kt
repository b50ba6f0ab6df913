/*
 * Prints log lines as "level/tag: message". Debug and info lines go to standard output, and warn
 * and error lines go to standard error.
 */
package unnamed

object AppLog {
    fun debug(tag: String, message: String) {
        println("D/$tag: $message")
    }

    fun info(tag: String, message: String) {
        println("I/$tag: $message")
    }

    fun warn(tag: String, message: String) {
        System.err.println("W/$tag: $message")
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        // Only the throwable's simple class name is appended, for example " (IOException)". A
        // blank name, as for anonymous classes, or a null throwable appends nothing.
        val suffix = throwable?.javaClass?.simpleName?.takeIf(String::isNotBlank)?.let { " ($it)" }.orEmpty()
        System.err.println("E/$tag: $message$suffix")
    }
}
