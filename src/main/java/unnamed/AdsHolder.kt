package unnamed

import com.syravio.temon_base.model.bean.ADBean

/**
 * Process-wide ad state (written from its callers): the latest ad list pushed over MQTT (ADSB),
 * kept for the templates that show it when they are created (ProductPresenter, ProductFragment,
 * BottomAdProductFragment); and [setBusy], which marks the machine busy with a task (e.g. a
 * material pickup driving the board), [isBusy] telling whether one is running.
 */
object AdsHolder {
    @Volatile
    private var ads: List<ADBean> = emptyList()

    @Volatile
    private var busy = false

    fun update(list: List<ADBean>?) {
        ads = list?.toList() ?: emptyList()
    }

    fun getAds(): List<ADBean> = ads

    val isBusy: Boolean get() = busy

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }
}
