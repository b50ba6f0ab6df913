package unnamed

/**
 * 取消处理器：被调用时释放 [handle]。
 *
 * @param handle 取消时需要释放的对象
 */
internal class DisposeOnCancelHandler(
    @JvmField val handle: Disposable
) : CancelHandler() {

    /**
     * Both entry points dispose handle; the throwable is ignored.
     */
    override fun invoke(e: Throwable?) {
        handleError(e)
    }

    /**
     * 释放 [handle]；参数 e 未使用。
     */
    override fun handleError(e: Throwable?) {
        handle.dispose()
    }

    override fun toString(): String =
        "DisposeOnCancel[${handle}]"
}
