package unnamed

/**
 * 包装一个已有的 [Thread]。
 */
class ThreadHolder(override val thread: Thread) : ThreadSource()
