package vending

/**
 * Whether a vend is running on this terminal. The vend engine (vi.com.temon.presenter.ProductPresenter)
 * sets it while a customer or test vend is active; the web template checks it before a test vend.
 */
class VendTaskManager {
    companion object {
        @Volatile
        private var vending = false

        fun isVending(): Boolean = vending

        fun setVending(active: Boolean) {
            vending = active
        }
    }
}
