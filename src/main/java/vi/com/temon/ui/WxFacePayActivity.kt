/*
 * Shows the payment screen for one product channel and starts a vend once payment is reported.
 * initEventAndData resolves the channel, loads the product from the presenter, builds the views
 * and starts the countdown. If the product is valid it also publishes a QR request over MQTT.
 * Presenter callbacks then drive the screen: setQRCode shows the codes and stores the order
 * number, showTime updates the cancel label, onPayBack starts the vend and onTimeOver closes the
 * screen. The order number gates the WeChat pay button. isWaitingForInternationalPayment switches
 * between the QR layouts and the international waiting layout.
 */
package vi.com.temon.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.RQcodeUtils
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.AAB
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_mainboard.R
import kotlin.jvm.JvmField
import org.koin.core.component.inject
import unnamed.IntentKeys
import unnamed.WxFacePayPresenter
import unnamed.WxFacePayView
import unnamed.WxPayManager
import unnamed.loadImage
import vi.com.temon.databinding.ActivityPayWxfaceBinding

/**
 * This path matches the one built in open(), so the "ch" extra set there reaches the autowired
 * field.
 */
@Route(path = "/main/wx_face_pay")
class WxFacePayActivity :
    BaseActivity<WxFacePayView, WxFacePayPresenter, ActivityPayWxfaceBinding>(), WxFacePayView {

    /**
     * Filled by ARouter.inject from the "ch" extra; 0 means it was not supplied, and
     * initEventAndData then falls back to a plain intent extra.
     */
    @JvmField
    @Autowired(name = "ch")
    var ch = 0

    /**
     * Opening timestamp; cancel taps within 1000 ms of it are ignored.
     */
    private var openTime = 0L
    /**
     * Latest non-empty order number from a QR payload. While it is null or empty the WeChat button
     * stays disabled, and onPayBack uses it when the presenter passes an empty order number.
     */
    private var mOrderNol: String? = null
    /**
     * Ensures the "too fast" toast appears at most once per screen.
     */
    private var isShowTip = false
    private var mProduct: Product? = null
    /**
     * Set when the user taps the international button; showInternationalPaymentEntry and
     * hideInternationalPaymentSection reset it.
     */
    private var isWaitingForInternationalPayment = false

    override val presenter: WxFacePayPresenter by inject()

    /** Once paid, the product's channel vends. */
    private val paidVend = PaidVend(this)

    override fun getViewBinding(): ActivityPayWxfaceBinding {
        return ActivityPayWxfaceBinding.inflate(layoutInflater)
    }

    /**
     * ARouter must inject before ch is read. A null product ends the screen before any view is
     * touched, so later code can use mProduct!!.
     */
    override fun initEventAndData() {
        ARouter.getInstance().inject(this)
        if (ch == 0) ch = intent.getIntExtra(IntentKeys.chKey(), 0)
        openTime = System.currentTimeMillis()

        mProduct = mPresenter.getProduct(ch)
        if (mProduct == null) {
            val message = getString(R.string.toast_product_not_found)
            ToastUtil.shortShow(this, message)
            finish()
            return
        }

        initViews()
        val productShown = initProduct()
        // The countdown starts even when initProduct failed. The error dialog therefore still
        // times out, but no QR request is published.
        mPresenter.startTime(paymentCountdownSeconds())
        if (!productShown) return
        startInitialPaymentFlow()
    }

    override fun onDestroy() {
        // Both views may be running infinite alpha animations, so they are cleared here.
        binding.mInternationalPayContent.mTvInternationalHint.clearAnimation()
        binding.mInternationalPayContent.mBtnInternationalPay.clearAnimation()
        paidVend.stop()
        super.onDestroy()
    }

    /**
     * Vends only this product's channel. An empty orderNo falls back to the number from the last
     * QR payload, or "" if none arrived.
     */
    override fun onPayBack(orderNo: String) {
        paidVend.start(binding.mTvCancel, intArrayOf(mProduct!!.ch), orderNo.ifEmpty { mOrderNol.orEmpty() })
    }

    /**
     * When the countdown ends, the screen closes regardless of payment state.
     */
    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    /**
     * Kotlin requires naming one supertype when a member is inherited from several; this picks
     * WxFacePayView's implementation.
     */
    override fun onUiConfigChanged() {
        super<WxFacePayView>.onUiConfigChanged()
    }

    /**
     * Empty, so a margin error from the presenter leaves the screen unchanged.
     */
    override fun productMarginError() {
    }

    /**
     * Records the order number even when the QR display is skipped. Types 1, 2, 6 and 10 get one
     * large code; any other type (e.g. 3) gets separate WeChat and Alipay codes with the
     * international section hidden.
     */
    override fun setQRCode(aab: AAB) {
        if (!aab.orderNo.isNullOrEmpty()) mOrderNol = aab.orderNo
        updateWxFacePayButtonState()
        // While waiting for international payment, the order number and button state update but
        // the displayed codes stay hidden.
        if (isInternationalPaymentEnabled() && isWaitingForInternationalPayment) return
        when (getPaymentDisplayQrCodeType()) {
            1, 2, QR_CODE_TYPE_MIX, QR_CODE_TYPE_MIX_INTERNATIONAL -> showLargeQr(
                aab
            )

            else -> {
                hideInternationalPaymentSection()
                setWcAndAli(aab.wxQR, aab.aliQR)
            }
        }
    }

    override fun showTime(time: String?) {
        super.showTime(time)
        binding.mTvCancel.text = time
    }

    private fun initViews() {
        updateWxFacePayButtonState()
        binding.mTvCancel.setOnClickListener {
            // Example: a tap 600 ms after opening shows the toast once; further early taps do
            // nothing; a tap after 1000 ms finishes the screen.
            if (System.currentTimeMillis() - openTime < 1000) {
                if (!isShowTip) {
                    val message = getString(R.string.toast_too_fast_retry)
                    ToastUtil.shortShow(this, message)
                    isShowTip = true
                }
                return@setOnClickListener
            }
            finish()
        }
        binding.mBtnPayWx.setOnClickListener { onWXPay() }
        binding.mInternationalPayContent.mBtnInternationalPay.setOnClickListener {
            enterInternationalPaymentWaitingState()
        }
    }

    /**
     * Reassigning layoutParams makes the view re-measure. The second image is resized only if its
     * layout is visible at call time.
     */
    private fun setQrSize(dimenId: Int) {
        val layoutParams = binding.mIvQr1.layoutParams
        val size = resources.getDimensionPixelSize(dimenId)
        layoutParams.width = size
        layoutParams.height = size
        binding.mIvQr1.layoutParams = layoutParams
        if (binding.mLayoutQr2.isVisible) {
            binding.mIvQr2.layoutParams = binding.mIvQr2.layoutParams.also {
                it.width = size
                it.height = size
            }
        }
    }

    /**
     * Two-code layout: WeChat on green in slot 1, Alipay on blue in slot 2, each with its logo
     * inside the code. A null bitmap from createQRImage leaves the previous image.
     */
    private fun setWcAndAli(wcQR: String?, aliQr: String?) {
        setQrSize(R.dimen.qr_height)
        binding.mLayoutQr1.isVisible = true
        binding.mLayoutQr2.isVisible = true
        binding.mLayoutHintMixLogo.isGone = true
        binding.mTvQr1.isVisible = true

        // 设置微信二维码
        binding.mIvQr1.setBackgroundColor(resources.getColor(R.color.app_green))
        binding.mTvQr1.text = getString(R.string.rism_temon_wechat_pay)
        RQcodeUtils.createQRImage(this, wcQR, R.mipmap.pic_wechat)?.let {
            binding.mIvQr1.setImageBitmap(it)
        }

        // 设置支付宝二维码
        binding.mIvQr2.setBackgroundColor(resources.getColor(R.color.app_blue))
        binding.mTvQr2.text = getString(R.string.rism_temon_ali_pay)
        RQcodeUtils.createQRImage(this, aliQr, R.mipmap.pic_alipay)?.let {
            binding.mIvQr2.setImageBitmap(it)
        }
    }

    /**
     * Example: type 1 uses aliQR with only the Alipay logo below; type 2 uses wxQR with only the
     * WeChat logo; types 6 and 10 use mixQR with both logos and show the international entry when
     * it is enabled.
     */
    private fun showLargeQr(data: AAB) {
        val qrCodeType = getPaymentDisplayQrCodeType()
        val isMixedPaymentMode =
            qrCodeType == QR_CODE_TYPE_MIX || qrCodeType == QR_CODE_TYPE_MIX_INTERNATIONAL
        val centerLogoResId = when (qrCodeType) {
            1 -> R.mipmap.pic_alipay
            2 -> R.mipmap.pic_wechat
            else -> null
        }
        val qrCodeText = when (qrCodeType) {
            1 -> data.aliQR
            2 -> data.wxQR
            else -> data.mixQR
        }
        if (isMixedPaymentMode) {
            showInternationalPaymentEntry()
        } else {
            hideInternationalPaymentSection()
        }
        setQrSize(R.dimen.qr_height_1)
        binding.mLayoutQr1.isVisible = true
        binding.mLayoutQr2.isGone = true
        binding.mIvQr1.setBackgroundColor(resources.getColor(R.color.white))
        binding.mTvQr1.isVisible = true
        binding.mTvQr1.text = getString(
            when (qrCodeType) {
                1 -> R.string.rism_temon_only_ali_pay
                2 -> R.string.rism_temon_only_wechat_pay
                else -> R.string.rism_temon_ali_wechat_pay
            }
        )
        showQrLogos(centerLogoResId)
        // No logo is drawn inside this code; the logos appear in mLayoutHintMixLogo instead, and
        // margin 0 lets the code fill the larger size.
        RQcodeUtils.createQRImage(this, qrCodeText, margin = 0)?.let {
            binding.mIvQr1.setImageBitmap(it)
        }
    }

    /**
     * The guard prevents repeated taps from restarting the timer or re-requesting. The countdown
     * is restarted at 120 s, the QR layouts and WeChat button are hidden, and a pulsing hint is
     * shown.
     */
    private fun enterInternationalPaymentWaitingState() {
        if (!isInternationalPaymentEnabled() || isWaitingForInternationalPayment) {
            return
        }
        isWaitingForInternationalPayment = true
        mPresenter.startTime(INTERNATIONAL_PAYMENT_COUNTDOWN_SECONDS)
        binding.mLayoutQr1.isGone = true
        binding.mLayoutQr2.isGone = true
        binding.mLayoutHintMixLogo.isGone = true
        binding.mLayoutInternationalPay.isVisible = true
        binding.mInternationalPayContent.mTvInternationalTitle.text =
            getString(R.string.rism_international_payment_waiting)
        binding.mInternationalPayContent.mTvInternationalHint.text =
            getString(R.string.rism_international_payment_hint)
        binding.mInternationalPayContent.mTvInternationalHint.isVisible = true
        binding.mInternationalPayContent.mBtnInternationalPay.clearAnimation()
        binding.mInternationalPayContent.mBtnInternationalPay.isEnabled = false
        binding.mInternationalPayContent.mBtnInternationalPay.alpha = 0.5f
        binding.mInternationalPayContent.mBtnInternationalPay.isGone = true
        binding.mBtnPayWx.isGone = true
        binding.mInternationalPayContent.mTvInternationalHint.startAnimation(
            AlphaAnimation(0.35f, 1f).apply {
                duration = 700
                repeatMode = AlphaAnimation.REVERSE
                repeatCount = AlphaAnimation.INFINITE
            })
        // Requests type 10 codes; while the waiting flag stays set, setQRCode only records the
        // order number from the reply.
        getQRCode(QR_CODE_TYPE_MIX_INTERNATIONAL)
    }

    /**
     * Falls back to hiding the section when the feature is off. Otherwise it shows a pulsing,
     * enabled international button next to the QR code and clears the waiting state.
     */
    private fun showInternationalPaymentEntry() {
        if (!isInternationalPaymentEnabled()) {
            hideInternationalPaymentSection()
            return
        }
        isWaitingForInternationalPayment = false
        binding.mLayoutInternationalPay.isVisible = true
        binding.mInternationalPayContent.mTvInternationalTitle.text =
            getString(R.string.rism_international_payment)
        binding.mInternationalPayContent.mTvInternationalHint.text =
            getString(R.string.rism_international_payment_action)
        binding.mInternationalPayContent.mTvInternationalHint.clearAnimation()
        binding.mInternationalPayContent.mTvInternationalHint.isGone = true
        binding.mInternationalPayContent.mBtnInternationalPay.isVisible = true
        binding.mInternationalPayContent.mBtnInternationalPay.isEnabled = true
        binding.mInternationalPayContent.mBtnInternationalPay.alpha = 1f
        binding.mInternationalPayContent.mBtnInternationalPay.clearAnimation()
        binding.mInternationalPayContent.mBtnInternationalPay.startAnimation(
            AlphaAnimation(0.6f, 1f).apply {
                duration = 700
                repeatMode = AlphaAnimation.REVERSE
                repeatCount = AlphaAnimation.INFINITE
            }
        )
        binding.mBtnPayWx.isVisible = true
    }

    /**
     * Clearing the flag here lets later setQRCode calls update the codes again; the WeChat button
     * is restored.
     */
    private fun hideInternationalPaymentSection() {
        isWaitingForInternationalPayment = false
        binding.mInternationalPayContent.mTvInternationalHint.clearAnimation()
        binding.mInternationalPayContent.mTvInternationalHint.isGone = true
        binding.mInternationalPayContent.mBtnInternationalPay.clearAnimation()
        binding.mLayoutInternationalPay.isGone = true
        binding.mBtnPayWx.isVisible = true
    }

    /**
     * Example: null shows both logos with a 10 dp gap before WeChat; pic_alipay shows only the
     * Alipay logo with no gap.
     */
    private fun showQrLogos(singleLogoResId: Int? = null) {
        val isOnlyWx = singleLogoResId == R.mipmap.pic_wechat
        val isOnlyAli = singleLogoResId == R.mipmap.pic_alipay
        val isDouble = singleLogoResId == null
        binding.mLayoutHintMixLogo.isVisible = true
        binding.mIvQrLogoAli.isVisible = isDouble || isOnlyAli
        binding.mIvQrLogoWx.isVisible = isDouble || isOnlyWx
        binding.mIvQrLogoWx.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            // 双 Logo 时给微信 Logo 留出左侧间距
            marginStart = if (isDouble) DeviceUtil.dp2px(this@WxFacePayActivity, 10f) else 0
        }
    }

    /**
     * Returns false after opening a blocking dialog when productId is 0 or margin is 0, so no QR
     * is requested. Otherwise it fills the image, name and price. The caller has already ensured
     * mProduct is non-null.
     */
    private fun initProduct(): Boolean {
        if (mProduct?.productId == 0L) {
            val error = getString(R.string.toast_invalid_product_info)
            toastError(error)
            return false
        }

        if (mProduct?.margin == 0) {
            val error = getString(R.string.toast_product_out_of_stock)
            toastError(error)
            return false
        }

        binding.mIvPic.loadImage(this, mProduct?.pic)

        // The compact row is built only when the inflated layout contains ll_pay_product;
        // removeAllViews keeps the rows from stacking if this runs again.
        val llProduct = binding.root.findViewById<LinearLayout>(R.id.ll_pay_product)
        if (llProduct != null) {
            // 布局带商品行容器时：隐藏大图，用一行小图加名称展示商品
            binding.mIvPic.isGone = true
            binding.mTvName.text = getString(R.string.rism_sweep_code_pay)
            llProduct.removeAllViews()

            val productRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DeviceUtil.dp2px(this@WxFacePayActivity, 32f)
                )
            }
            val ivSmall = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    DeviceUtil.dp2px(this@WxFacePayActivity, 24f),
                    DeviceUtil.dp2px(this@WxFacePayActivity, 24f)
                ).apply {
                    marginEnd = DeviceUtil.dp2px(this@WxFacePayActivity, 8f)
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            ivSmall.loadImage(this, mProduct?.pic)
            val tvRow = TextView(this).apply {
                text = mProduct?.name ?: ""
                setTextColor(resources.getColor(R.color.black_light))
                textSize = 10f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            productRow.addView(ivSmall)
            productRow.addView(tvRow)
            llProduct.addView(productRow)
        } else {
            // 否则直接显示商品名称
            binding.mTvName.text = mProduct?.name
        }

        // Price is an integer in hundredths; e.g. 1250 is formatted as 12.5.
        binding.mTvPrice.text = getString(
            R.string.product_price,
            mProduct!!.price * 1.0 / 100
        )
        return true
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch; confirming finishes the screen.
     */
    private fun toastError(msg: String) {
        VioDialog.Builder().setTitle(getString(R.string.text_tip))
            .setMessage(msg)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .setPositiveButton(getString(R.string.text_confirm)) { dialog, which -> finish() }.show(
                supportFragmentManager
            )
    }

    /**
     * Needs an order number from a QR payload first. The price is passed as the raw integer
     * string, e.g. 1250 becomes "1250", not 12.5.
     */
    private fun onWXPay() {
        if (mOrderNol.isNullOrEmpty()) {
            val message = getString(R.string.toast_generic_error)
            ToastUtil.shortShow(this, message)
            updateWxFacePayButtonState()
            return
        }
        WxPayManager.instance().pay(
            mPresenter.getDeviceInfo()?.weixin_appid,
            mPresenter.getDeviceInfo()?.weixin_mch_id,
            mOrderNol,
            mProduct?.price.toString() + ""
        )
    }

    /**
     * Publishes a QR request for this single channel. This method does not read the reply.
     */
    private fun getQRCode(payWay: Int = getInitialPayWay()) {
        val ch_s = intArrayOf(
            mProduct!!.ch
        )
        MqttManager.publish(MessageUtil.getQRCode(ch_s, payWay))
    }

    /**
     * Half-transparent and disabled until an order number exists.
     */
    private fun updateWxFacePayButtonState() {
        val isOrderReady = !mOrderNol.isNullOrEmpty()
        binding.mBtnPayWx.isEnabled = isOrderReady
        binding.mBtnPayWx.alpha = if (isOrderReady) 1f else 0.5f
    }

    /**
     * Returns 0 when there is no config or no type set.
     */
    private fun getConfiguredQrCodeType(): Int {
        return mPresenter.getConfigInfo()?.qrCodeType ?: 0
    }

    private fun isInternationalPaymentEnabled(): Boolean {
        return mPresenter.getConfigInfo()?.internationalPaymentEnabled == true
    }

    /**
     * With international payment on, the first request uses type 6 while the display uses type 10.
     * Example: enabled → request 6, show mixQR with the entry; disabled with type 2 → both are 2.
     */
    private fun getInitialPayWay(): Int {
        return if (isInternationalPaymentEnabled()) {
            QR_CODE_TYPE_MIX
        } else {
            getConfiguredQrCodeType()
        }
    }

    private fun getPaymentDisplayQrCodeType(): Int {
        return if (isInternationalPaymentEnabled()) {
            QR_CODE_TYPE_MIX_INTERNATIONAL
        } else {
            getConfiguredQrCodeType()
        }
    }

    /**
     * Shows the international entry before the first request, so it is visible while the codes
     * load.
     */
    private fun startInitialPaymentFlow() {
        if (isInternationalPaymentEnabled()) {
            showInternationalPaymentEntry()
        }
        getQRCode()
    }

    // 动态读取「二维码支付倒计时」配置（单位：秒），静默兜底为默认值
    private fun paymentCountdownSeconds(): Int {
        // Uses 50 when the setting is absent, then passes the value through ConfigUI's
        // normalization.
        return ConfigUI.normalizePaymentCountdownSeconds(
            mPresenter.getConfigUi()?.paymentCountdownSeconds ?: 50
        )
    }

    companion object {
        /**
         * Pay-way codes sent in QR requests and matched when choosing the display layout.
         */
        private const val QR_CODE_TYPE_MIX = 6
        private const val QR_CODE_TYPE_MIX_INTERNATIONAL = 10
        /**
         * Countdown in seconds that replaces the configured one once international waiting starts.
         */
        private const val INTERNATIONAL_PAYMENT_COUNTDOWN_SECONDS = 120
        /**
         * Does nothing for a null context or channel 0; otherwise the channel is sent as the "ch"
         * extra read by the autowired field.
         */
        fun open(context: Context?, ch: Int) {
            if (context == null || ch == 0) return
            ARouter.getInstance()
                .build("/main/wx_face_pay")
                .withInt("ch", ch)
                .navigation(context)
        }
    }

}
