package unnamed

/**
 * Access to per-thread event loop.
 */
internal object ThreadEventLoop {
    /**
     * Each thread has its own slot, so set and clear affect only the calling thread.
     */
    private val eventLoopLocal = ThreadLocal<EventLoopDispatcher>()

    /**
     * Unlike getEventLoop, this never creates or stores a loop.
     */
    fun currentOrNull(): EventLoopDispatcher? = eventLoopLocal.get()

    // Returns the current thread's event loop, creating and storing one if there is none yet.
    fun getEventLoop(): EventLoopDispatcher =
        eventLoopLocal.get() ?: MainThreadHelper.currentThreadScheduler().also {
            eventLoopLocal.set(
                it
            )
        }

    fun clearEventLoop() = eventLoopLocal.set(null)

    fun setEventLoop(eventLoop: EventLoopDispatcher) = eventLoopLocal.set(eventLoop)
}
