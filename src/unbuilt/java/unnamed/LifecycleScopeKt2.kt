package unnamed

/**
 * The [LifecycleScope] associated with this LifecycleOwner
 */
public val LifecycleOwner.lifecycleScope: LifecycleScope get() = lifecycle.lifecycleScope
