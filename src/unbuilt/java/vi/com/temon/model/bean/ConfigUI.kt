/*
 * Serializable layout settings for products and ads; margin and count come from resources and
 * AppConfig.
 */
package vi.com.temon.model.bean

import d5.AppConfig
import java.io.Serializable
import vi.com.temon.R
import vi.com.temon.app.App

class ConfigUI : Serializable {
    var uiType:Int=0
    var showHomeAd:Boolean=true

    var showChannel: Boolean = false
    /**
     * Read via App.instance(), so the app must exist before construction.
     */
    var margin: Int = App.instance().resources.getDimensionPixelSize(R.dimen.dp1_5)
    var productCount: Int = AppConfig.productCount
    var productScale: Double = 2.0 / 3.0
    var productScaleIndex: Int = 2
    var adScale: Double = 2.0
    var adScaleIndex: Int = 1
    var showProductDetail: Boolean = false
    var showRemain: Boolean = false
}
