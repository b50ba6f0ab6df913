package unnamed

open class CoroutineUtils : CoroutineIntrinsics() {
    companion object {
        /**
         * Returns the marker a suspending function hands back when it has suspended.
         */
        @JvmStatic
        val SUSPENDED: Any
            get() = SuspendState.COROUTINE_SUSPENDED
    }
}
