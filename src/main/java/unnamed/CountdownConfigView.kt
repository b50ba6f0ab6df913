package unnamed

import com.syravio.temon_base.base.BaseView

/** Function settings screen: told to show the config again after a config push. */
interface CountdownConfigView : BaseView {
    fun updateConfig()
}
