/*
 * Lazily creates one coroutine scope per Lifecycle, cached in mInternalScopeRef and registered
 * once.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleCoroutineScopeImpl

val Lifecycle.coroutineScope: LifecycleCoroutineScope
    get() {
        while (true) {
            val existing = mInternalScopeRef.get() as LifecycleCoroutineScopeImpl?
            if (existing != null) {
                return existing
            }
            val newScope = LifecycleCoroutineScopeImpl(
                this, SupervisorJob() + Dispatchers.Main.immediate
            )
            // compareAndSet lets only one concurrent caller install and register its scope; a
            // loser loops and returns the stored one.
            if (mInternalScopeRef.compareAndSet(null, newScope)) {
                newScope.register()
                return newScope
            }
        }
    }
