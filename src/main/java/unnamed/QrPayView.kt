package unnamed

import com.syravio.temon_base.base.BaseView
import com.syravio.temon_base.model.bean.PayQrBean

/** The QR pay screens (pay, product detail) as [QrPayPresenter] drives them. */
interface QrPayView : BaseView {
    fun setQRCode(qrBean: PayQrBean)

    /** Called only for a pay result whose payResult is 1; orderNo is "" when the result had none. */
    fun onPayBack(orderNo: String)

    fun productMarginError()
}

/** The pay screen's name for the same view. */
typealias PayView = QrPayView
