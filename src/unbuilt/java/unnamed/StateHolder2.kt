package unnamed

/** [StateHolder] 的便捷工厂，null 值以 [SentinelValues.NULL] 存放。 */
fun <T> wrap(value: T): ValueHolder<T> = StateHolder<T>(value ?: SentinelValues.NULL)

/**
 * 尚未设置值的哨兵标记。
 */
val none = Marker("NONE")

/**
 * 等待中的哨兵标记。
 */
val pending = Marker("PENDING")
