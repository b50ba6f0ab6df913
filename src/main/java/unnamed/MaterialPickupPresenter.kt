/*
 * startTask remembers a request id and asks the manager to republish its state. The manager's
 * callbacks reach the view through stateListener, and each attach republishes the remembered id so
 * a new view gets current state.
 */
package unnamed

import com.syravio.temon_base.base.RxPresenter

/**
 * 物料取货任务的 Presenter。
 *
 * attachView 时注册任务状态监听，detachView 时注销；只把与当前 requestId 匹配的状态交给 View 渲染。
 */
class MaterialPickupPresenter(
    private val pickupManager: MaterialPickupManager,
) : RxPresenter<TaskRenderView>() {

    /**
     * Survives detach and attach, so a recreated view can pick up the same task.
     */
    private var pendingRequestId: String? = null

    private val stateListener: MaterialPickupManager.TaskStateListener =
        MaterialPickupManager.TaskStateListener { state -> onTaskStateChanged(state) }

    private fun onTaskStateChanged(state: MaterialPickupManager.TaskViewState) {
        if (state.requestId == pendingRequestId) {
            mView?.renderTask(state)
        }
    }

    override fun attachView(view: TaskRenderView) {
        super.attachView(view)
        pickupManager.addListener(stateListener)
        val requestId = pendingRequestId
        if (requestId != null) {
            // Runs after addListener so the republished state is not missed by this presenter.
            pickupManager.republishTaskAsync(requestId)
        }
    }

    override fun detachView() {
        pickupManager.removeListener(stateListener)
        super.detachView()
    }

    /**
     * 切换当前关注的 requestId，并请求重新发布该任务的状态。
     */
    fun startTask(requestId: String) {
        pendingRequestId = requestId
        pickupManager.republishTaskAsync(requestId)
    }
}
