/*
 * Product screen MVP pair: the presenter checks a channel against a channel-status string and runs
 * test vends; the view refreshes and receives spring and test-vend results per road or channel
 * number.
 */
package vi.com.temon.contract

import com.syravio.temon_base.base.BasePresenter
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.Channel

// 商品页契约
interface ProductContract {

    interface View : BaseView {
        fun updateUI()
        fun inventoryChange()
        fun springResult(roadNum: Int, checkCode: Int)
        fun testVendResult(channelNo: Int, result: Boolean, code: Int, message: String?)
    }

    interface Presenter : BasePresenter<View> {
        fun startCheck(currentChannel: Channel, channelListStatus: String)
        fun startTestVend(channelNo: Int): Boolean
    }
}
