/*
 * Shows one vending product's detail screen and takes payment for it by QR code. initEventAndData
 * resolves the channel, looks the product up through the presenter, fills the carousel, detail
 * images and price, starts a 50-second countdown and publishes a QR request over MQTT. setQRCode
 * then draws one or two codes according to the configured qrCodeType. For the international mix
 * type, an entry button switches to a waiting state that restarts the countdown at 120 seconds and
 * requests a type-10 code; replies to that request only update the stored order number. A payment
 * callback hands the channel and order number to PaidVend, and countdown expiry or a late enough
 * cancel tap closes the screen.
 */
package vi.com.temon.ui

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.RQcodeUtils
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.bean.ConfigShowBean
import com.syravio.temon_base.model.bean.PayQrBean
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.bean.toADBeanList
import com.syravio.temon_base.widget.VioDialog

import org.koin.core.component.inject

import unnamed.DeviceRebootHelper
import unnamed.IntentKeyNames
import unnamed.QrPayPresenter
import unnamed.QrPayView
import unnamed.loadImage
import unnamed.showResToast

import vi.com.temon.R
import vi.com.temon.databinding.ActivityProdetailBinding

/**
 * The path must match the one built in open(), because ARouter resolves navigation by this string.
 */
@Route(path = "/main/pro_detail")
class ProDetailActivity : BaseActivity<QrPayView, QrPayPresenter, ActivityProdetailBinding>(), QrPayView {

    @Autowired(name = "ch")
    @JvmField
    var ch = 0


    /**
     * Looked up from ch once in initEventAndData. Later reads tolerate null by falling back to
     * channel 0 or empty text.
     */
    private var mProduct: Product? = null
    /**
     * Last non-empty order number from a QR reply. onPayBack uses it when the payment callback
     * carries an empty order number.
     */
    private var mOrderNol: String? = null
    /**
     * Makes the too-fast toast on the cancel button appear at most once per screen.
     */
    private var isShowTip = false
    /**
     * True between enterInternationalPaymentWaitingState and the next hide or entry call. It
     * blocks re-entry and makes setQRCode ignore QR images.
     */
    private var isWaitingForInternationalPayment = false

    private var mConfigShowBean: ConfigShowBean? = null
    /**
     * Set when the screen starts; the cancel button ignores taps within 1000 ms of it.
     */
    private var openTime: Long = 0

    /**
     * Resolved lazily from Koin on first access.
     */
    override val presenter: QrPayPresenter by inject()

    /** Once paid, the product's channel vends. */
    private val paidVend = PaidVend(this)





    companion object {
        // Countdown length used once the shopper switches to international payment, replacing the
        // initial 50 seconds.
        private const val INTERNATIONAL_PAYMENT_COUNTDOWN_SECONDS = 120
        // qrCodeType values matched in setQRCode. With 10 configured, the first request still asks
        // for 6, and only the international button asks for 10.
        private const val QR_CODE_TYPE_MIX = 6
        private const val QR_CODE_TYPE_MIX_INTERNATIONAL = 10

        // Does nothing for a null context or channel 0, so the activity is only opened with a
        // usable channel.
        fun open(context: Context?, ch: Int) {
            if (context == null || ch == 0)
                return
            ARouter.getInstance().build("/main/pro_detail")
                .withInt("ch", ch)
                .navigation(context)
        }

    }

    override fun getViewBinding(): ActivityProdetailBinding {
        return ActivityProdetailBinding.inflate(layoutInflater)
    }

    /**
     * Appends one full-width ImageView per path to mLayoutDetail in list order, without removing
     * existing children. FIT_XY stretches each image to the view bounds.
     */
    private fun addImagesToLinearLayout(imagePaths: List<String>) {
        for (imagePath in imagePaths) {
            val imageView = ImageView(this)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            imageView.layoutParams = layoutParams
            imageView.loadImage(this, imagePath)
            binding.mLayoutDetail.addView(imageView)
        }
    }

    private fun enterInternationalPaymentWaitingState() {
        // Guard: non-international configs and repeated taps do nothing, so the countdown is not
        // restarted and no second request is sent.
        if (!isInternationalQrType() || isWaitingForInternationalPayment) {
            return
        }
        isWaitingForInternationalPayment = true
        // Restarts the shared countdown; when it ends, onTimeOver closes the screen.
        mPresenter.startTime(INTERNATIONAL_PAYMENT_COUNTDOWN_SECONDS)
        binding.mLayoutQr1.visibility = GONE
        binding.mLayoutQr2.visibility = GONE
        binding.mLayoutInternationalPay.visibility = VISIBLE
        binding.mInternationalPayContent.mTvInternationalTitle.text =
            getString(R.string.txt_international_payment_waiting_title)
        binding.mInternationalPayContent.mTvInternationalHint.text =
            getString(R.string.txt_international_payment_waiting_hint)
        binding.mInternationalPayContent.mTvInternationalHint.visibility = VISIBLE
        // The button's pulse is stopped, and it is disabled, dimmed and hidden so it cannot be
        // tapped again.
        binding.mInternationalPayContent.mBtnInternationalPay.clearAnimation()
        binding.mInternationalPayContent.mBtnInternationalPay.isEnabled = false
        binding.mInternationalPayContent.mBtnInternationalPay.alpha = 0.5f
        binding.mInternationalPayContent.mBtnInternationalPay.visibility = GONE
        binding.mInternationalPayContent.mTvInternationalHint.startAnimation(
            AlphaAnimation(0.35f, 1f).apply {
                duration = 700
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }
        )
        // The flag is set above before this request, so setQRCode keeps the reply's order number
        // but draws nothing.
        getQRCode(QR_CODE_TYPE_MIX_INTERNATIONAL)
    }

    private fun getConfiguredQrCodeType(): Int {
        // Missing config gives 0, which is not international and falls into setQRCode's else
        // branch (two codes).
        return mPresenter.getConfigInfo()?.qrCodeType ?: 0
    }

    private fun getInitialPayWay(): Int {
        // An international config first requests the plain mix code (6), so a usable QR shows next
        // to the entry button.
        return if (isInternationalQrType()) QR_CODE_TYPE_MIX else getConfiguredQrCodeType()
    }

    /**
     * The default is evaluated at each call, so it follows the current config.
     */
    private fun getQRCode(pay_way: Int = getInitialPayWay()) {
        // Channel 0 is sent if the product is null. Nothing is drawn here; images are drawn only
        // when setQRCode receives a PayQrBean.
        MqttManager.publish(MessageUtil.getQRCode(intArrayOf(mProduct?.ch ?: 0), pay_way));
    }

    private fun setWcAndAli(wxUrl: String?, aliUrl: String?) {
        // 双码：QR1 显示微信二维码，QR2 显示支付宝二维码。
        binding.mLayoutQr1.visibility = VISIBLE
        binding.mLayoutQr2.visibility = VISIBLE

        binding.mIvQr1.setBackgroundColor(resources.getColor(R.color.weixin_bg))
        binding.mTvQr1.text = getString(R.string.txt_wx_pay)
        // If QR creation returns null, the view keeps its previous image.
        RQcodeUtils.createQRImage(this, wxUrl, R.drawable.ic_white_wx)?.let {
            binding.mIvQr1.setImageBitmap(it)
        }
        binding.mIvQr2.setBackgroundColor(resources.getColor(R.color.ali_bg))
        binding.mTvQr2.text = getString(R.string.txt_ali_pay)
        RQcodeUtils.createQRImage(this, aliUrl, R.drawable.ic_white_ali)?.let {
            binding.mIvQr2.setImageBitmap(it)
        }

    }

    private fun hideInternationalPaymentSection() {
        isWaitingForInternationalPayment = false
        binding.mInternationalPayContent.mTvInternationalHint.clearAnimation()
        binding.mInternationalPayContent.mTvInternationalHint.visibility = GONE
        binding.mInternationalPayContent.mBtnInternationalPay.clearAnimation()
        binding.mLayoutInternationalPay.visibility = GONE
    }

    private fun initProduct(): Boolean {
        // Null and 0 are both rejected. The error dialog finishes the screen when confirmed.
        if (mProduct?.productId == null || mProduct?.productId == 0L) {
            toastError(getString(R.string.toast_invalid_product_info))
            return false
        }
        // A margin of null or 0 is treated as out of stock.
        if (mProduct?.margin == null || mProduct?.margin == 0) {
            toastError(getString(R.string.toast_product_out_of_stock))
            return false
        }
        if (!TextUtils.isEmpty(mProduct?.pic)) {
            binding.mIvPic.loadImage(this, mProduct?.pic)
        } else {
            binding.mIvPic.setImageResource(R.mipmap.icon_def_pic)
        }
        binding.mTvName.text = mProduct?.name
        // Price is stored in hundredths: a price of 250 shows 2.5 through the cny_price_number
        // format.
        binding.mTvPrice.text =
            getString(R.string.cny_price_number, (mProduct?.price?.toDouble() ?: 0.0) * 1.0 / 100)
        return true
    }

    /**
     * Callback for a stock error: shows the toast and closes the screen.
     */
    override fun productMarginError() {
        showResToast(R.string.toast_product_out_of_stock)
        finish()
    }


    private fun initViews() {
        // 轮播图：有轮播图时按广告比例设置高度并加载
        val noADBean =
            mProduct?.carouselImgs.isNullOrEmpty()
        if (!noADBean) {
            // Height is width / adScale: 1080 px wide with adScale 1.8 gives 600 px. Without UI
            // config, the layout keeps its existing params.
            mPresenter.getConfigUi()?.let {
                val width = DeviceUtil.getWidth(this)
                val vWidth = width.toDouble()
                val params =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (vWidth / it.adScale).toInt()
                    )
                binding.mLayoutVideo.layoutParams = params
            }
            binding.mLayoutVideo.visibility = VISIBLE
            binding.mMixADView.setData(mProduct?.carouselImgs?.takeIf { mProduct != null }?.toADBeanList()?.toMutableList())
        } else {
            binding.mLayoutVideo.visibility = GONE
        }
        // 详情图：有图片时显示，否则隐藏
        if (mProduct?.descImgs.isNullOrEmpty()) {
            binding.mLayoutDetailPic.visibility = GONE
        } else {
            binding.mLayoutDetailPic.visibility = VISIBLE
            mProduct?.descImgs?.let { addImagesToLinearLayout(it) }

        }

        binding.mTvCancel.setOnClickListener {
            // Taps within the first second only warn once; later taps record an exit reason and
            // close.
            if (System.currentTimeMillis() - openTime < 1000) {
                if (!isShowTip) {
                    ToastUtil.shortShow(
                        this,
                        getString(R.string.toast_too_fast_retry)
                    )
                    isShowTip = true
                }
            } else {
                DeviceRebootHelper.recordExit(this, DeviceRebootHelper.exitReason())
                finish()
            }
        }
        binding.mInternationalPayContent.mBtnInternationalPay.setOnClickListener {
            enterInternationalPaymentWaitingState()
        }

    }

    private fun isInternationalQrType(): Boolean {
        return getConfiguredQrCodeType() == QR_CODE_TYPE_MIX_INTERNATIONAL
    }

    /**
     * Non-international configs hide the section and clear the waiting flag instead.
     */
    private fun showInternationalPaymentEntry() {
        if (!isInternationalQrType()) {
            hideInternationalPaymentSection()
            return
        }
        // Clears the waiting flag so later QR replies are drawn again.
        isWaitingForInternationalPayment = false
        binding.mLayoutInternationalPay.visibility = VISIBLE
        binding.mInternationalPayContent.mTvInternationalTitle.text =
            getString(R.string.txt_international_payment_entry_title)
        binding.mInternationalPayContent.mTvInternationalHint.text =
            getString(R.string.txt_international_payment_entry_hint)
        binding.mInternationalPayContent.mTvInternationalHint.clearAnimation()
        binding.mInternationalPayContent.mTvInternationalHint.visibility = GONE
        binding.mInternationalPayContent.mBtnInternationalPay.visibility = VISIBLE
        binding.mInternationalPayContent.mBtnInternationalPay.isEnabled = true
        binding.mInternationalPayContent.mBtnInternationalPay.alpha = 1f
        binding.mInternationalPayContent.mBtnInternationalPay.clearAnimation()
        binding.mInternationalPayContent.mBtnInternationalPay.startAnimation(
            AlphaAnimation(0.6f, 1f).apply {
                duration = 700
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }
        )
    }

    private fun startInitialPaymentFlow() {
        // setQRCode calls showInternationalPaymentEntry again for types 6 and 10, so the entry is
        // refreshed after the reply.
        if (isInternationalQrType()) {
            showInternationalPaymentEntry()
        }
        getQRCode()
    }


    override fun initEventAndData() {
        // Injection runs first so ch is set before the intent-extra fallback is checked.
        ARouter.getInstance().inject(this)
        if (ch == 0) {
            ch = intent.getIntExtra(IntentKeyNames.itProductKey, 0)
        }
        mConfigShowBean = mPresenter.getConfigShow()
        openTime = System.currentTimeMillis()
        mProduct = mPresenter.findProduct(ch)
        if (mProduct == null) {
            ToastUtil.shortShow(this, getString(R.string.toast_product_not_found))
            finish()
            return
        }
        Logger.e("Vii", "------>>mProduct carouselImgs= " + mProduct?.carouselImgs?.size)
        Logger.e("Vii", "------>>mProduct descImgs= " + mProduct?.descImgs?.size)

        initViews()
        DeviceRebootHelper.recordEntry(this, DeviceRebootHelper.entryReason(), mProduct)

        val productShown = initProduct()
        // The countdown starts before the validity check, so even a screen with an invalid product
        // closes when time runs out.
        mPresenter.startTime(50)
        if (!productShown) return
        startInitialPaymentFlow()

    }

    override fun showTime(time: String?) {
        super.showTime(time)
        binding.mTvCancel.text = time
    }


    override fun setQRCode(qrBean: PayQrBean) {
        // The order number is saved before the waiting check, so international replies still
        // update it.
        if (!(qrBean.orderNo.isNullOrEmpty())) {
            mOrderNol = qrBean.orderNo
        }
        if (isInternationalQrType() && isWaitingForInternationalPayment) {
            return
        }
        var qrImage: Bitmap
        // 6 and 10 draw one mix code, 2 one WeChat code, 1 one Alipay code. Any other value,
        // including 0 from missing config, draws both codes.
        when (getConfiguredQrCodeType()) {
            QR_CODE_TYPE_MIX_INTERNATIONAL, QR_CODE_TYPE_MIX -> {
                showInternationalPaymentEntry()
                // Fixes the single code at 140 dp square for both mix types.
                binding.mIvQr1.layoutParams.let {
                    it.width = DeviceUtil.dp2px(this, 140f)
                    it.height = DeviceUtil.dp2px(this, 140f)
                    binding.mIvQr1.layoutParams = it
                }
                binding.mLayoutQr1.visibility = VISIBLE
                binding.mLayoutQr2.visibility = GONE

                binding.mIvQr1.setBackgroundColor(resources.getColor(R.color.white_bg))
                binding.mTvQr1.text = getString(R.string.txt_mix_pay)
                // A null image returns early, leaving the previous bitmap in place.
                qrImage = RQcodeUtils.createQRImage(this, qrBean.mixQR, 0, 0) ?: return
            }
            2 -> {
                hideInternationalPaymentSection()
                binding.mLayoutQr1.visibility = VISIBLE
                binding.mLayoutQr2.visibility = GONE
                binding.mIvQr1.setBackgroundColor(resources.getColor(R.color.weixin_bg))
                binding.mTvQr1.text = getString(R.string.txt_wx_pay)
                qrImage = RQcodeUtils.createQRImage(this, qrBean.wxQR, R.drawable.ic_white_wx, 0)
                    ?: return
            }
            1 -> {
                hideInternationalPaymentSection()
                binding.mLayoutQr1.visibility = VISIBLE
                binding.mLayoutQr2.visibility = GONE
                binding.mIvQr1.setBackgroundColor(resources.getColor(R.color.ali_bg))
                binding.mTvQr1.text =
                    getString(R.string.txt_ali_pay)
                qrImage = RQcodeUtils.createQRImage(this, qrBean.aliQR, R.drawable.ic_white_ali, 0)
                    ?: return
            }
            else -> {
                // Two codes are drawn by setWcAndAli, which returns before the single-image
                // assignment below.
                hideInternationalPaymentSection()
                setWcAndAli(qrBean.wxQR, qrBean.aliQR)
                return
            }
        }
        binding.mIvQr1.setImageBitmap(qrImage)
    }

    override fun onPayBack(orderNo: String) {
        // An empty callback order number falls back to the stored one, or to "" if none was
        // received. The cancel text view is passed to PaidVend.
        paidVend.start(binding.mTvCancel, intArrayOf(mProduct?.ch ?: 0), orderNo.ifEmpty { mOrderNol.orEmpty() })
    }

    /**
     * Both the 50-second and the 120-second countdowns end here and close the screen.
     */
    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    /**
     * Non-cancelable dialog: the only way out is confirm, which finishes the screen.
     */
    private fun toastError(msg: String) {
        VioDialog.Builder()
            .setTitle(getString(R.string.text_tip))
            .setMessage(msg)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .setPositiveButton(getString(R.string.text_confirm)) { _, _ ->
                finish()
            }.show(supportFragmentManager)
    }

    /**
     * Pauses and resumes the carousel with the activity.
     */
    override fun onPause() {
        super.onPause()
        binding.mMixADView.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.mMixADView.onResume()
    }

    override fun onDestroy() {
        // The hint and button animations repeat forever, so they are cleared here. PaidVend is
        // stopped before the base class tears down.
        binding.mInternationalPayContent.mTvInternationalHint.clearAnimation()
        binding.mInternationalPayContent.mBtnInternationalPay.clearAnimation()
        binding.mMixADView.onDestroy()
        paidVend.stop()
        super.onDestroy()
    }
}
