package unnamed

import com.syravio.temon_base.model.bean.ConfigDevBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import org.koin.core.context.GlobalContext

/**
 * Close listener for [com.syravio.temon_base.widget.LogView]: turns test mode off in the stored dev config.
 */
internal object TestModeResetter : () -> Unit {
    override fun invoke() {
        // Needs a started Koin, since GlobalContext.get throws otherwise. A missing stored config
        // is replaced by a default before test mode is cleared and written back.
        val prefs = GlobalContext.get().scopeRegistry.rootScope.get<BasePreferencesHelper>()
        val configDevBean = prefs.configDevBean ?: ConfigDevBean()
        configDevBean.isTestModel = false
        prefs.configDevBean = configDevBean
    }
}
