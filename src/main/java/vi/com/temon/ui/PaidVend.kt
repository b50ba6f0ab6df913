package vi.com.temon.ui

import android.view.View
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.helper.util.EventUtil
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.Channel
import com.syravio.temon_base.model.bean.EventEnum
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vi.com.temon.R
import vi.com.temon.contract.ProductContract
import vi.com.temon.presenter.ProductPresenter

/** A pay screen's paid order: its channels vend through the vend engine one after another. */
class PaidVend(private val screen: BaseActivity<*, *, *>) : ProductContract.View, BaseView by screen, KoinComponent {

    private val vendEngine: ProductPresenter by inject()
    private val channels = ArrayDeque<Int>()
    private var orderNo = ""

    /** Paid: the countdown and the pay presenter stop, and the screen stays until the vend ends. */
    fun start(cancel: View, paid: IntArray, orderNo: String) {
        screen.mPresenter.detachView()
        cancel.visibility = View.GONE
        this.orderNo = orderNo
        EventUtil.sendEvent(EventEnum.SPRING_VEND_START)
        channels.addAll(paid.asList())
        vendEngine.attachView(this)
        next()
    }

    private fun next() {
        val channel = channels.removeFirstOrNull() ?: return
        vendEngine.startCheck(Channel().apply { no = channel }, orderNo)
    }

    /** The engine's end of one channel: [roadNum] is its status, 1 vended, 2 failed. */
    override fun springResult(roadNum: Int, checkCode: Int) {
        ToastUtil.shortShow(screen, screen.getString(if (roadNum == 1) R.string.vend_success else R.string.vend_fail))
        if (channels.isEmpty()) screen.finish() else next()
    }

    /** The screen goes away: the engine lets go of this view. */
    fun stop() = vendEngine.detachView()

    override fun updateUI() = Unit

    override fun inventoryChange() = Unit

    override fun testVendResult(channelNo: Int, result: Boolean, code: Int, message: String?) = Unit
}
