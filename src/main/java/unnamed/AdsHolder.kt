package unnamed

/**
 * Process-wide ad state (written from its callers): [setBusy] marks the machine busy with a task
 * (e.g. a material pickup driving the board), [isBusy] tells whether one is running.
 */
object AdsHolder {
    @Volatile
    private var busy = false

    val isBusy: Boolean get() = busy

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }
}
