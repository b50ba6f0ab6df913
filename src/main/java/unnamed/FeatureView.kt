package unnamed

import com.syravio.temon_base.base.BaseView

/** User management screen. */
interface FeatureView : BaseView
