/*
 * On failure the cause goes to O0().a; if that returns false and the cause is unhandled, tj.a gets
 * it with the context. Normal completion calls O0().a().
 */
package unnamed

class ChannelCoroutine<E>(
    parentContext: oj,
    channel: jd<E>
) : ld<E>(parentContext, channel, true, true), xv0<E> {

    override val isActive: Boolean
        get() = super.isActive

    override fun L0(cause: Throwable, handled: Boolean) {
        if (!O0().a(cause) && !handled)
            tj.a(context, cause)
    }

    override fun M0(value: Unit) {
        O0().a()
    }
}
