package unnamed

import com.syravio.temon_base.base.BaseView

/** A screen that only shows the presenter's idle countdown. */
interface TimerView : BaseView
