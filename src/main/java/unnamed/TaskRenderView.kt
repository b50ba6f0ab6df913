package unnamed

import com.syravio.temon_base.base.BaseView

/**
 * **功能:** 渲染任务状态。
 */
interface TaskRenderView : BaseView {

    /**
     * **功能:** 渲染任务视图状态。
     *
     * @param state 任务页展示状态。
     */
    fun renderTask(state: MaterialPickupManager.TaskViewState)
}
