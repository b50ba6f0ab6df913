/*
 * Declares a contract for suspending resource loading and synchronous release.
 */
package unnamed

interface ResourceLoader {
    suspend fun load()
    fun release()
}
