/*
 * View callback that receives a possibly null list of ads to show.
 */
package unnamed

import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.ADBean

interface AdListView : BaseView {
    fun showAds(ads: List<ADBean>?)
}
