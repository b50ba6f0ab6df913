package unnamed

import com.syravio.temon_base.base.BaseView

/** A screen on EventTimerPresenter: shows its idle countdown. */
interface EventView : BaseView
