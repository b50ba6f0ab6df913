package unnamed

import com.syravio.temon_base.model.bean.ADBean

/**
 * Process-wide ad state (written from its callers): the ad list last received from the platform
 * (ADSB), shared by the ad screen and the selling templates, and [setBusy]/[isBusy] for a task
 * that drives the board (e.g. a material pickup). Callers reach it as `AdsHolder`,
 * `AdsHolder.instance`, `AdsHolder.ads` and `AdCache.instance`.
 */
object AdsHolder {
    @Volatile
    private var busy = false

    @Volatile
    private var data: List<ADBean>? = null

    val isBusy: Boolean get() = busy

    val instance: AdsHolder get() = this

    val ads: AdsHolder get() = this

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    fun setData(list: List<ADBean>?) {
        data = list
    }

    fun update(list: List<ADBean>?) = setData(list)

    fun getData(): List<ADBean>? = data

    fun getAds(): List<ADBean>? = data

    fun list(): List<ADBean>? = data
}

/** The templates' name for the same holder. */
typealias AdCache = AdsHolder
