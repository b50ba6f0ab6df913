package unnamed

import com.syravio.temon_base.base.BaseView

/** The Wi-Fi page: it only shows the idle countdown besides its own Wi-Fi lists. */
interface WifiSetView : BaseView
