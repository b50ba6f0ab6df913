/*
 * Coroutine exception handler that passes the exception to the thread's uncaught-exception
 * pre-handler, found by reflection, only on Android API levels 26 and 27. On other levels it does
 * nothing.
 */
package unnamed

import android.os.Build
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class UncaughtExceptionDelegate :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    @Volatile
    private var _preHandler: Any? = this

    val preHandler: Method?
        get() {
            val pre = _preHandler
            if (pre !== this) return pre as Method?
            return try {
                val method = Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
                val isApplicable = Modifier.isPublic(method.modifiers) && Modifier.isStatic(method.modifiers)
                // Accepted only if public and static, because it is invoked below with a null
                // receiver.
                if (isApplicable) method else null
            } catch (t: Throwable) {
                null
            }.also { _preHandler = it }
        }

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (Build.VERSION.SDK_INT in 26..27) {
            val method = preHandler
            val handler = method?.invoke(null) as? Thread.UncaughtExceptionHandler
            handler?.uncaughtException(Thread.currentThread(), exception)
        }
    }
}
