/*
 * Base for main dispatchers whose toString reports Dispatchers.Main or Dispatchers.Main.immediate
 * when it is that exact instance, and class name plus identity hash otherwise.
 */
package unnamed

import kotlinx.coroutines.InternalCoroutinesApi

public abstract class MainCoroutineDispatcher : CoroutineDispatcher() {

    public abstract val immediate: MainCoroutineDispatcher

    @OptIn(InternalCoroutinesApi::class)
    override fun toString(): String = e0() ?: "${this.simpleClassName}@${this.identityHexString()}"

    @InternalCoroutinesApi
    public fun e0(): String? {
        val main = Dispatchers.Main
        if (this === main) return "Dispatchers.Main"
        // A main dispatcher without an immediate form throws here, which counts as no match.
        val immediate = try { main.immediate } catch (_: UnsupportedOperationException) { null }
        if (this === immediate) return "Dispatchers.Main.immediate"
        return null
    }
}
