package unnamed

import com.syravio.temon_base.model.bean.ADBean

/**
 * The latest ad list pushed over MQTT (ADSB), kept for the templates that show it when they are
 * created. Written from its callers (ProductPresenter, ProductFragment, BottomAdProductFragment).
 */
object AdsHolder {
    @Volatile
    private var ads: List<ADBean> = emptyList()

    fun update(list: List<ADBean>?) {
        ads = list?.toList() ?: emptyList()
    }

    fun getAds(): List<ADBean> = ads
}
