package unnamed

import kotlinx.coroutines.flow.Flow

/**
 * Merges the given flows into one flow.
 */
public fun <T> Iterable<Flow<T>>.merge(): Flow<T> = ChannelLimitedFlowMerge(this)

/**
 * Merges the given flows into one flow.
 *
 * This is a shortcut for:
 * ```
 * flows.asIterable().merge()
 * ```
 */
public fun <T> merge(vararg flows: Flow<T>): Flow<T> = flows.asIterable().merge()

/**
 * Name of the system property that overrides [DEFAULT_CONCURRENCY].
 */
private const val DEFAULT_CONCURRENCY_PROPERTY_NAME = "kotlinx.coroutines.flow.defaultConcurrency"

/** Default concurrency: 16 unless the system property sets a value of at least 1. */
@JvmField
public val DEFAULT_CONCURRENCY: Int = systemProp(DEFAULT_CONCURRENCY_PROPERTY_NAME, 16, 1, Int.MAX_VALUE)
