/*
 * Holds two class names, each looked up when the object loads and replaced by a fixed fallback
 * name if the lookup throws, plus a function that returns its argument.
 */
package unnamed

public object StackTraceRecoveryNames {

    @JvmField
    public val baseContinuationName: String =
        runCatching { Class.forName("m7").canonicalName }.getOrDefault("kotlin.coroutines.jvm.internal.BaseContinuationImpl")

    @JvmField
    public val recoveryHelperName: String =
        runCatching { StackTraceRecoveryNames::class.java.canonicalName }.getOrDefault("kotlinx.coroutines.internal.StackTraceRecoveryKt")

    @JvmStatic
    public fun <E : Throwable> returnUnchanged(exception: E): E = exception
}
