package unnamed

import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.AAB

/** The WeChat face-pay screen as [WxFacePayPresenter] drives it. */
interface WxFacePayView : BaseView {
    fun setQRCode(aab: AAB)

    /** Called only for a pay result whose payResult is 1; orderNo is "" when the result had none. */
    fun onPayBack(orderNo: String)

    fun productMarginError()

    /** A new UI config (PUI) arrived; the screen reads it again when it next asks the presenter. */
    fun onUiConfigChanged() {}
}
