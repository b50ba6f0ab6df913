package unnamed

/**
 * 单例
 */
object Singleton
