package unnamed

import com.syravio.temon_base.model.bean.ADBean

/**
 * Process-wide ad state (written from its callers): the ad list last received from the platform
 * (ADSB), shared by the ad screen and the templates; [setBusy] marks the machine busy with a task
 * (e.g. a material pickup driving the board), [isBusy] tells whether one is running.
 */
object AdsHolder {
    @Volatile
    private var busy = false

    @Volatile
    private var ads: List<ADBean>? = null

    val isBusy: Boolean get() = busy

    /** The screens written against an instance reach the same holder. */
    val instance: AdsHolder get() = this

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    fun update(list: List<ADBean>?) {
        ads = list
    }

    fun setData(list: List<ADBean>?) = update(list)

    fun getAds(): List<ADBean>? = ads

    fun getData(): List<ADBean>? = ads
}

/** The templates' name for the same holder. */
typealias AdCache = AdsHolder
