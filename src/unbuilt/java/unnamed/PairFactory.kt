package unnamed

/**
 * 创建一个Pair对象
 */
infix fun <A, B> A.to(that: B): Pair<A, B> = Pair(this, that)
