/*
 * Creates one main-looper dispatcher when the object initializes, wrapping an async handler from
 * createHandler. Any exception during that construction leaves mainDispatcher null instead of
 * failing initialization.
 */
package unnamed

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.annotation.VisibleForTesting

/**
 * 主线程 Handler 相关的进程级单例。
 *
 * 优先使用 async handler：Android 28+ 反射调用 `Handler.createAsync`，更老系统反射隐藏构造参数 `async`。
 */
object MainThreadHandlers {

    /** 主线程 dispatcher；构造失败时为 null。 */
    @JvmField
    val mainDispatcher: LooperDispatcher? = runCatching {
        ScheduledDispatcher(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    @JvmStatic
    @VisibleForTesting
    fun createHandler(looper: Looper, async: Boolean): Handler =
        if (!async) Handler(looper)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // createAsync is static, so invoke gets null as receiver; reflection failures here are
            // not caught and propagate to the caller.
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        } else {
            // API < 28 反射隐藏构造参数 `async: Boolean`；构造函数不存在时降级为普通 Handler。
            try {
                Handler::class.java
                    .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                    .newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                Handler(looper)
            }
        }
}
