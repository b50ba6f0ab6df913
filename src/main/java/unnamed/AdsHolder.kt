package unnamed

import com.syravio.temon_base.model.bean.ADBean

/** The ad list last received from the platform (ADSB), shared by the ad screen and the templates. */
class AdsHolder private constructor() {
    @Volatile
    private var data: List<ADBean>? = null

    fun setData(list: List<ADBean>?) {
        data = list
    }

    fun getData(): List<ADBean>? = data

    fun getAds(): List<ADBean>? = data

    fun list(): List<ADBean>? = data

    companion object {
        @JvmStatic
        val instance = AdsHolder()

        val ads: AdsHolder
            get() = instance
    }
}

/** The templates' name for the same holder. */
typealias AdCache = AdsHolder
