package unnamed

import com.syravio.temon_base.base.BaseView

/** The light-curtain page: it only shows the idle countdown. */
interface LightSetView : BaseView
