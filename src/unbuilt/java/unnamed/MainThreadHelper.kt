package unnamed

/**
 * 为当前线程构建 [EventLoopDispatcher]。
 */
fun currentThreadScheduler(): EventLoopDispatcher =
    ThreadHolder(Thread.currentThread())
