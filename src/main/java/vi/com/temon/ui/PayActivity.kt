/*
 * Runs the payment screen for one or more vending channels. It resolves the channels from router
 * or intent extras, looks up one product per channel through the presenter, checks them, shows the
 * title and total price, then publishes a QR code request over MQTT. The presenter answers through
 * setQRCode, which picks a layout from the configured qrCodeType. Type 10 adds an international
 * pay button that switches to a waiting state and requests the QR again with type 10. The
 * countdown feeds showTime and onTimeOver, onPayBack hands the channels and order number to
 * paidVend, and onDestroy stops the animations and paidVend.
 */
package vi.com.temon.ui

import android.content.Context
import android.view.View
import android.view.animation.AlphaAnimation
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.RQcodeUtils
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.PayQrBean
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.widget.VioDialog
import org.koin.core.component.inject
import unnamed.DeviceRebootHelper
import unnamed.IntentKeyNames
import unnamed.PayView
import unnamed.QrPayPresenter
import unnamed.loadImage
import vi.com.temon.R
import vi.com.temon.databinding.ActivityPayBinding
import vi.com.temon.databinding.IncludeInternationalPayContentBinding
import java.util.Locale

@Route(path = "/main/pay")
class PayActivity : BaseActivity<PayView, QrPayPresenter, ActivityPayBinding>(), PayView {

    override val presenter: QrPayPresenter by inject()

    /** Once paid, the order's channels vend one after another. */
    private val paidVend = PaidVend(this)

    override fun getViewBinding(): ActivityPayBinding = ActivityPayBinding.inflate(layoutInflater)

    /**
     * Last non-empty order number seen in setQRCode; onPayBack falls back to it when the
     * callback's number is empty.
     */
    private var mOrderNol: String? = null

    /**
     * Filled by ARouter from the "ch" extra; 0 means none was given, and initEventAndData then
     * reads the channel key extra instead.
     */
    @Autowired(name = "ch")
    @JvmField
    var ch: Int = 0

    /**
     * Used ahead of ch in normalizePayChannels whenever it holds at least one positive channel.
     */
    @Autowired(name = "chs")
    @JvmField
    var chs: IntArray? = null

    /**
     * Set in initEventAndData; the cancel button ignores taps in the first 1000 ms after it.
     */
    private var openTime: Long = 0

    /**
     * Keeps the too-fast toast to one showing per activity instance.
     */
    private var isShowTip = false

    private var mProduct: Product? = null

    /**
     * Holds one product per entry of mPayChannels, in the same order, since initEventAndData
     * rejects any channel without a product.
     */
    private var mProducts: List<Product> = emptyList()
    private var mPayChannels: IntArray = intArrayOf()
    /**
     * True from enterInternationalPaymentWaitingState until showInternationalPaymentEntry or
     * hideInternationalPaymentSection; while set, setQRCode renders nothing in international mode.
     */
    private var isWaitingForInternationalPayment = false

    private val internationalPayBinding: IncludeInternationalPayContentBinding
        get() = binding.mInternationalPayContent

    override fun initEventAndData() {
        // Must run before ch and chs are read, or the router values would not be there yet.
        ARouter.getInstance().inject(this)
        vi("--->>ch=$ch")
        if (ch == 0) {
            ch = intent.getIntExtra(IntentKeyNames.channelKey(), 0)
        }
        chs = chs ?: intent.getIntArrayExtra("chs")

        openTime = System.currentTimeMillis()
        mPayChannels = normalizePayChannels()
        // mapNotNull drops channels with no product, so the size check below catches them:
        // channels [3,5] with only 3 found give sizes 1 and 2, and the screen closes.
        mProducts = mPayChannels.asList().mapNotNull { mPresenter.findProduct(it) }
        mProduct = mProducts.firstOrNull()
        vi("--->>mProduct=${mProduct}")
        if (mPayChannels.isEmpty() || mProduct == null || mProducts.size != mPayChannels.size) {
            ToastUtil.shortShow(this, getString(R.string.toast_product_not_found))
            finish()
            return
        }

        initViews()
        val productShown = initProduct()
        // The countdown is started even when initProduct rejected the products; in that case no QR
        // code is requested.
        mPresenter.startTime(50)
        if (!productShown) return
        startInitialPaymentFlow()
    }

    /**
     * Equal products are grouped by id, price and name, so [A, A, B] gives "A x2、B"; a single
     * product shows its bare name.
     */
    private fun buildProductTitle(): String = if (mProducts.size <= 1) {
        mProduct?.name.orEmpty()
    } else {
        mProducts.groupBy { "${it.productId}_${it.price}_${it.name}" }
            .values
            .joinToString("、") { products ->
                val name = products.first().name.orEmpty()
                if (products.size > 1) String.format(Locale.getDefault(), "%s x%d", name, products.size) else name
            }
    }

    private fun enterInternationalPaymentWaitingState() {
        // Only acts in type 10 mode and only once, so repeated button taps do not restart the
        // countdown or re-publish.
        if (!isInternationalQrType() || isWaitingForInternationalPayment) {
            return
        }
        isWaitingForInternationalPayment = true
        // Replaces the running countdown with 120 so the user has time to finish the international
        // payment.
        mPresenter.startTime(INTERNATIONAL_PAYMENT_COUNTDOWN_SECONDS)
        binding.mLayoutQr1.visibility = View.GONE
        binding.mLayoutQr2.visibility = View.GONE
        binding.mLayoutHintMixLogo.visibility = View.GONE
        binding.mLayoutInternationalPay.visibility = View.VISIBLE
        internationalPayBinding.mTvInternationalTitle.text = getString(R.string.str_international_waiting_payment)
        internationalPayBinding.mTvInternationalHint.text = getString(R.string.str_international_waiting_payment_hint)
        internationalPayBinding.mTvInternationalHint.visibility = View.VISIBLE
        internationalPayBinding.mBtnInternationalPay.apply {
            clearAnimation()
            isEnabled = false
            alpha = 0.5f
            visibility = View.GONE
        }
        // Pulse the hint while waiting for the payment
        internationalPayBinding.mTvInternationalHint.startAnimation(
            AlphaAnimation(0.35f, 1.0f).apply {
                duration = 700
                repeatMode = AlphaAnimation.REVERSE
                repeatCount = AlphaAnimation.INFINITE
            }
        )
        // Asks for the international QR; while waiting, setQRCode keeps only the order number from
        // the answer and draws nothing.
        getQRCode(QR_CODE_TYPE_MIX_INTERNATIONAL)
    }

    /**
     * Falls back to 0 when there is no config, which setQRCode handles in its else branch with
     * both QR codes.
     */
    private fun getConfiguredQrCodeType(): Int = mPresenter.getConfigInfo()?.qrCodeType ?: 0

    /**
     * In international mode the first request asks for the mixed type 6, so the mixed QR appears
     * next to the international button.
     */
    private fun getInitialPayWay(): Int = if (isInternationalQrType()) {
        QR_CODE_TYPE_MIX
    } else {
        getConfiguredQrCodeType()
    }

    private fun getQRCode(
        payWay: Int = getInitialPayWay()
    ) {
        // The default payWay is evaluated at each call, so it follows the current config.
        MqttManager.publish(MessageUtil.getQRCode(mPayChannels, payWay))
    }

    private fun hideInternationalPaymentSection() {
        // Clearing the flag lets the next setQRCode draw again.
        isWaitingForInternationalPayment = false
        internationalPayBinding.mTvInternationalHint.clearAnimation()
        internationalPayBinding.mTvInternationalHint.visibility = View.GONE
        internationalPayBinding.mBtnInternationalPay.clearAnimation()
        binding.mLayoutInternationalPay.visibility = View.GONE
    }

    private fun initProduct(): Boolean {
        // A productId of 0 or a margin of 0 opens the error dialog and returns false, so no QR
        // code is requested.
        if (mProducts.any { it.productId == 0L }) {
            toastError(getString(R.string.toast_invalid_product_info))
            return false
        }
        if (mProducts.any { it.margin == 0 }) {
            toastError(getString(R.string.toast_product_out_of_stock))
            return false
        }

        binding.mIvPic.loadImage(this, mProduct?.pic)
        binding.mTvName.text = buildProductTitle()
        // Prices are summed in hundredths and divided by 100, so 150 + 250 shows as 4.0.
        binding.mTvPrice.text = getString(R.string.str_price, totalPrice().toDouble() / 100f)
        return true
    }

    private fun initViews() {
        binding.mTvCancel.setOnClickListener {
            // Taps in the first second are swallowed so an accidental double tap does not leave
            // the screen at once.
            if (System.currentTimeMillis() - openTime < 1000) {
                // ignore taps within the first second after opening
                if (!isShowTip) {
                    ToastUtil.shortShow(this, getString(R.string.toast_too_fast_retry))
                    isShowTip = true
                }
                return@setOnClickListener
            }
            DeviceRebootHelper.apply {
                launch(this@PayActivity, defaultTarget)
                finish()
            }
        }
        internationalPayBinding.mBtnInternationalPay.setOnClickListener {
            enterInternationalPaymentWaitingState()
        }
    }

    private fun isInternationalQrType(): Boolean = getConfiguredQrCodeType() == QR_CODE_TYPE_MIX_INTERNATIONAL

    private fun normalizePayChannels(): IntArray {
        // Non-positive entries are removed: chs [0,3,3] gives [3,3]; if none remain, ch > 0 gives
        // [ch], otherwise the empty array makes initEventAndData close the screen.
        val providedChannels = chs?.filter { it > 0 }?.toIntArray()
        if (providedChannels != null && providedChannels.isNotEmpty()) {
            return providedChannels
        }
        return if (ch > 0) {
            intArrayOf(ch)
        } else {
            intArrayOf()
        }
    }

    override fun setQRCode(qrBean: PayQrBean) {
        // The order number is stored before the waiting check, so even an ignored answer updates
        // it.
        qrBean.orderNo?.let {
            if (it.isNotEmpty()) {
                mOrderNol = qrBean.orderNo
            }
        }
        if (isInternationalQrType() && isWaitingForInternationalPayment) {
            return
        }
        // Types 1 and 2 show a single Alipay or WeChat code, types 6 and 10 one mixed code, and
        // any other value both codes side by side.
        when(getConfiguredQrCodeType()) {
            1 -> {
                hideInternationalPaymentSection()
                // alipay qr
                binding.mLayoutQr1.visibility = View.VISIBLE
                binding.mLayoutQr2.visibility = View.GONE
                binding.mLayoutHintMixLogo.visibility = View.GONE
                binding.mIvQr1.setBackgroundColor(resources.getColor(R.color.color_alipay))
                binding.mTvQr1.text = getString(R.string.hint_alipay)
                var bitmap = RQcodeUtils.createQRImage(this, qrBean.aliQR, R.drawable.qr_alipay, 0)
                // When the QR image cannot be built, the method returns and the view keeps its
                // previous image.
                bitmap ?: return
                binding.mIvQr1.setImageBitmap(bitmap)
            }
            2 -> {
                hideInternationalPaymentSection()
                // wx qr
                binding.mLayoutQr1.visibility = View.VISIBLE
                binding.mLayoutQr2.visibility = View.GONE
                binding.mLayoutHintMixLogo.visibility = View.GONE
                binding.mIvQr1.setBackgroundColor(resources.getColor(R.color.color_wx))
                binding.mTvQr1.text = getString(R.string.hint_wx)
                var bitmap = RQcodeUtils.createQRImage(this, qrBean.wxQR, R.drawable.qr_wx, 0)
                bitmap ?: return
                binding.mIvQr1.setImageBitmap(bitmap)
            }
            QR_CODE_TYPE_MIX, QR_CODE_TYPE_MIX_INTERNATIONAL -> {
                // In type 6 mode this only hides the international section; in type 10 it shows
                // the pay button.
                showInternationalPaymentEntry()
                val layoutParams = binding.mIvQr1.layoutParams
                // The mixed code is forced to 200 dp square, whatever size the layout gives it.
                val size = DeviceUtil.dp2px(this, 200f)
                layoutParams.width = size
                layoutParams.height = size
                binding.mIvQr1.layoutParams = layoutParams

                // Only show the first QR View with the mixed QR
                binding.mLayoutQr1.visibility = View.VISIBLE
                binding.mLayoutQr2.visibility = View.GONE
                binding.mLayoutHintMixLogo.visibility = View.VISIBLE

                binding.mIvQr1.setBackgroundColor(resources.getColor(R.color.white))
                binding.mTvQr1.text = getString(R.string.hint_mix_qrcode)

                // No logo drawable is passed for the mixed code, unlike the single-brand branches.
                var bitmap = RQcodeUtils.createQRImage(this, qrBean.mixQR, margin = 0)
                bitmap ?: return
                binding.mIvQr1.setImageBitmap(bitmap)
            }
            else -> {
                hideInternationalPaymentSection()
                setWcAndAli(qrBean.wxQR, qrBean.aliQR)
            }
        }
    }

    /**
     * Unlike the single branches, a failed bitmap here skips only that code, and the other is
     * still drawn.
     */
    private fun setWcAndAli(wxUrl: String?, aliUrl: String?) {
        binding.mLayoutQr1.visibility = View.VISIBLE
        binding.mLayoutQr2.visibility = View.VISIBLE
        binding.mLayoutHintMixLogo.visibility = View.GONE

        // wx qr
        binding.mIvQr1.setBackgroundColor(resources.getColor(R.color.color_wx))
        binding.mTvQr1.text = getString(R.string.hint_wx)
        var bitmap =
            RQcodeUtils.createQRImage(this, wxUrl, R.drawable.qr_wx)
        bitmap?.let { binding.mIvQr1.setImageBitmap(it) }

        // alipay qr
        binding.mIvQr2.setBackgroundColor(resources.getColor(R.color.color_alipay))
        binding.mTvQr2.text = getString(R.string.hint_alipay)
        bitmap =
            RQcodeUtils.createQRImage(this, aliUrl, R.drawable.qr_alipay)
        bitmap?.let { binding.mIvQr2.setImageBitmap(it) }
    }

    private fun showInternationalPaymentEntry() {
        if (!isInternationalQrType()) {
            hideInternationalPaymentSection()
            return
        }
        // Leaves any waiting state, so setQRCode renders answers again.
        isWaitingForInternationalPayment = false
        binding.mLayoutInternationalPay.visibility = View.VISIBLE
        internationalPayBinding.mTvInternationalTitle.text = getString(R.string.str_international_payment)
        internationalPayBinding.mTvInternationalHint.text = getString(R.string.str_international_payment_hint)
        internationalPayBinding.mTvInternationalHint.clearAnimation()
        internationalPayBinding.mTvInternationalHint.visibility = View.GONE
        internationalPayBinding.mBtnInternationalPay.apply {
            visibility = View.VISIBLE
            isEnabled = true
            alpha = 1f
            clearAnimation()
            // The button pulses between 60% and full opacity until cleared by the waiting state,
            // hideInternationalPaymentSection or onDestroy.
            startAnimation(
                AlphaAnimation(0.6f, 1f).apply {
                    duration = 700
                    repeatMode = AlphaAnimation.REVERSE
                    repeatCount = AlphaAnimation.INFINITE
                }
            )
        }
    }

    private fun startInitialPaymentFlow() {
        if (isInternationalQrType()) {
            // The button is shown before the request goes out, and getQRCode then uses the initial
            // pay way (6 in this mode).
            showInternationalPaymentEntry()
        }
        getQRCode()
    }

    private fun toastError(error: String) {
        // The dialog cannot be dismissed by back or outside taps; its confirm button is the way
        // out and closes the screen.
        VioDialog.Builder()
            .setTitle(getString(R.string.text_tip))
            .setMessage(error)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .setPositiveButton(getString(R.string.text_confirm)) { _, _ -> finish() }
            .show(supportFragmentManager)
    }

    override fun onPayBack(orderNo: String) {
        // Uses the callback's order number, else the stored one, else an empty string.
        paidVend.start(binding.mTvCancel, mPayChannels, orderNo.ifEmpty { mOrderNol.orEmpty() })
    }

    override fun showTime(time: String?) {
        super.showTime(time)
        // The countdown text replaces the cancel button's label.
        binding.mTvCancel.text = time
    }

    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    /**
     * Summed as Long over all products, duplicates included.
     */
    private fun totalPrice(): Long = mProducts.sumOf { it.price }

    override fun productMarginError() = Unit

    override fun onDestroy() {
        // The infinite pulse animations and paidVend are stopped before the base class tears down.
        internationalPayBinding.mTvInternationalHint.clearAnimation()
        internationalPayBinding.mBtnInternationalPay.clearAnimation()
        paidVend.stop()
        super.onDestroy()
    }

    companion object {
        /**
         * These match the qrCodeType values compared in setQRCode and isInternationalQrType.
         */
        private const val QR_CODE_TYPE_MIX = 6
        private const val QR_CODE_TYPE_MIX_INTERNATIONAL = 10
        private const val INTERNATIONAL_PAYMENT_COUNTDOWN_SECONDS = 120

        /**
         * Passes only "ch", so chs stays null and the screen runs with a single channel; a null
         * context or channel 0 opens nothing.
         */
        fun open(
            context: Context?,
            channel: Int
        ) {
            if (context == null) {
                return
            }
            if (channel == 0) {
                return
            }
            ARouter.getInstance().build("/main/pay").withInt("ch", channel).navigation(context)
        }
    }
}
