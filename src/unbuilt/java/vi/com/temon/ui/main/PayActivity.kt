/*
 * Runs a payment screen for one product. initData reads the product id from the launching intent
 * and loads the product through the presenter. It then binds the cancel button and the product's
 * picture, name and price, and starts a 50-unit countdown. The presenter answers through the
 * PayView callbacks: updateCountdown relabels the cancel button, showPayQrCode picks the QR layout
 * by configured qrCodeType, and onPaySuccess or onCountdownEnd closes the screen. initData must
 * load a non-null product before bindProduct and showQrCode run, since showQrCode dereferences it
 * with !!.
 */
package vi.com.temon.ui.main

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseActivity
import contract.PayView
import display.QrDisplayer
import extension.ImageLoader
import utils.AdConfigHolder
import utils.PayNavigator
import utils.QrBitmapLoader
import presenter.PayPresenter
import config.AppConfig
import tools.ToastUtil
import vi.com.temon.R
import vi.com.temon.model.bean.MqttBean
import vi.com.temon.model.bean.Product
import vi.com.temon.ui.view.effect.EffectColorButton

class PayActivity : BaseActivity<PayView, PayPresenter>(), PayView {

    companion object Starter {
        /**
         * Does nothing for a null context or id 0; initData reads the extra with 0 as its default,
         * so an id of 0 could not be told apart from a missing extra.
         */
        fun start(context: Context?, prodId: Int) {
            if (context == null || prodId == 0)
                return
            val intent = Intent(context, PayActivity::class.java)
            intent.putExtra(AppConfig.keyProductId, prodId)
            context.startActivity(intent)
        }
    }

    private val layoutId: Int = R.layout.activity_pay

    private var product: Product? = null

    /**
     * Order number from the latest QR payload delivered to showPayQrCode.
     */
    private var orderNo: String? = null

    /**
     * Set once in initData and never updated by clicks, so cancel taps within the first 1000 ms
     * after the screen opens are rejected.
     */
    private var lastClickTime: Long = 0L

    /**
     * Keeps the "too fast" toast to at most one showing per screen instance.
     */
    private var fastClickWarned: Boolean = false


    override fun initData() {
        lastClickTime = System.currentTimeMillis()

        val bundle = intent
        val prodId = bundle.getIntExtra(AppConfig.keyProductId, 0)
        //获取商品信息
        product = getPresenter().getProduct(prodId)
        // With no product found, the screen toasts and closes before any view is bound; every
        // later step relies on product being non-null.
        if (null == this.product) {
            ToastUtil.show("未查询到该商品")
            this.finish()
            return
        }

        // Bound before product validation, so cancel stays usable even when bindProduct raises an
        // alert.
        bindCancelButton()
        val productShown = bindProduct()
        val timeLimit = 50
        // The countdown starts even when bindProduct failed, so an alerted screen still closes
        // through onCountdownEnd.
        getPresenter().startCountdown(timeLimit)
        // QR codes are requested only for a product that passed the id and stock checks.
        if (!productShown) return

        //显示二维码
        showQrCode()
    }

    override fun getLayoutRes(): Int {
        return layoutId
    }

    override fun injectComponent() {
        getActivityComponent().inject(this)
    }

    /**
     * The presenter supplies the label text, which replaces the cancel button's caption.
     */
    override fun updateCountdown(logo: String?) {
        super.updateCountdown(logo)
        val viewCancel = findViewById<EffectColorButton>(R.id.mTvCancel)
        viewCancel.setText(logo)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun showPayQrCode(qrCodeBean: MqttBean.AAB) {
        this.orderNo = qrCodeBean.orderNo
        val configShow = getPresenter().getConfigInfo()
        // qrCodeType 2 shows a single WeChat code, 1 a single Alipay code and 6 one enlarged mixed
        // code. Any other value, including a null config, falls to the two-code layout. For
        // example, type 6 hides mLayoutQr2 and resizes mIvQr1.
        when (configShow?.qrCodeType) {
            2 -> {
                //微信
                this.findViewById<LinearLayout>(R.id.mLayoutQr1).setVisibility(View.VISIBLE)
                this.findViewById<LinearLayout>(R.id.mLayoutQr2).setVisibility(View.GONE)
                val ivQr1 = this.findViewById<ImageView>(R.id.mIvQr1)
                ivQr1.setBackgroundColor(resources.getColor(R.color.color_qr_title_weixin))
                this.findViewById<TextView>(R.id.mTvQr1).setText("微信")
                val bitmapWeiXin = QrBitmapLoader.createQrBitmap(this, qrCodeBean.wxQR, R.mipmap.icon_pop_weixin, 0)
                // A null bitmap leaves the image view with only its background colour.
                if (null != bitmapWeiXin) {
                    ivQr1.setImageBitmap(bitmapWeiXin)
                }
            }
            1 -> {
                //支付宝
                this.findViewById<LinearLayout>(R.id.mLayoutQr1).setVisibility(View.VISIBLE)
                this.findViewById<LinearLayout>(R.id.mLayoutQr2).setVisibility(View.GONE)
                val ivQr1 = this.findViewById<ImageView>(R.id.mIvQr1)
                ivQr1.setBackgroundColor(resources.getColor(R.color.color_qr_title_zfb))
                this.findViewById<TextView>(R.id.mTvQr1).setText("支付宝")
                val bitmapZfb = QrBitmapLoader.createQrBitmap(this, qrCodeBean.aliQR, R.mipmap.icon_pop_zfb, 0)
                if (null != bitmapZfb) {
                    ivQr1.setImageBitmap(bitmapZfb)
                }
            }
            6 -> {
                //混合二维码
                val width = this.resources.getDimensionPixelSize(R.dimen.w_qr_code_big)
                val height = this.resources.getDimensionPixelSize(R.dimen.w_qr_code_big)
                val ivQr1 = this.findViewById<ImageView>(R.id.mIvQr1)
                val layoutParams = ivQr1.getLayoutParams()
                layoutParams.width = width
                layoutParams.height = height
                ivQr1.setLayoutParams(layoutParams)
                this.findViewById<LinearLayout>(R.id.mLayoutQr1).setVisibility(View.VISIBLE)
                this.findViewById<LinearLayout>(R.id.mLayoutQr2).setVisibility(View.GONE)
                this.findViewById<LinearLayout>(R.id.mLayoutHintMixLogo).setVisibility(View.VISIBLE)
                ivQr1.setBackgroundColor(resources.getColor(R.color.color_qr_title_mix))
                this.findViewById<TextView>(R.id.mTvQr1).setText("支付宝或微信扫码付款")
                val bitmapMix = QrBitmapLoader.createQrBitmap(this, qrCodeBean.mixQR, margin = 0)
                if (null != bitmapMix) {
                    ivQr1.setImageBitmap(bitmapMix)
                }
            }
            else -> {
                //无支付类型显示双二维码
                this.showQrCodes(qrCodeBean.wxQR, qrCodeBean.aliQR)

            }
        }
    }

    override fun onPaySuccess(orderNo: String) {
        this.finish()
    }

    override fun onOutOfStock() {

    }

    /**
     * Closes the screen after the base class handles the end of the countdown.
     */
    override fun onCountdownEnd() {
        super.onCountdownEnd()
        this.finish()
    }

    /**
     * 显示二维码
     */
    private fun showQrCode() {
        val mqttBean = getPresenter().getConfigInfo()
        // The !! relies on initData's earlier null check; ch is wrapped as a one-element array for
        // AdConfigHolder, and qrCodeType defaults to 0 with no config.
        val chArr = intArrayOf(product!!.ch)
        QrDisplayer.display(AdConfigHolder.build(chArr, mqttBean?.qrCodeType ?: 0))
    }

    private fun bindProduct(): Boolean {
        // Returns false after showing an alert when the product id is 0 or stock (margin) is 0;
        // initData then skips the QR step.
        if (product != null && product!!.productId == 0L) {
            showAlert("商品信息有误")
            return false
        }
        //没有库存
        if (product != null && product!!.margin == 0) {
            showAlert("该商品暂时缺货")
            return false
        }
        val ivPic = this.findViewById<ImageView>(R.id.mIvPic)
        ImageLoader.load(ivPic, this, product?.pic)

        val tvName = this.findViewById<TextView>(R.id.mTvName)
        tvName.setText(product?.name)

        val tvPrice = this.findViewById<TextView>(R.id.mTvPrice)
        // Price is divided by 100 as a Double. For example, 1250 gives "¥12.5" and 1200 gives
        // "¥12.0".
        tvPrice.setText("¥" + 1.0 * product!!.price / 100)
        return true
    }

    private fun bindCancelButton() {
        val viewCancel = findViewById<EffectColorButton>(R.id.mTvCancel)
        viewCancel.setOnClickListener { v ->
            if (System.currentTimeMillis() - lastClickTime < 1000) {
                if (!this@PayActivity.fastClickWarned) {
                    ToastUtil.show("您操作太快啦，请重试")
                    this@PayActivity.fastClickWarned = true
                }
                return@setOnClickListener
            }
            // Goes to the cancel target first, then closes this screen.
            PayNavigator.navigate(this@PayActivity, PayNavigator.cancelTarget())
            this@PayActivity.finish()
        }
    }

    //显示双二维码
    private fun showQrCodes(wxQrcode: String?, aliQrcode: String?) {
        // Both panels are shown, WeChat in the first and Alipay in the second; no margin argument
        // is passed, so QrBitmapLoader's default applies.
        this.findViewById<LinearLayout>(R.id.mLayoutQr1).setVisibility(View.VISIBLE)
        this.findViewById<LinearLayout>(R.id.mLayoutQr2).setVisibility(View.VISIBLE)
        val ivQr1 = this.findViewById<ImageView>(R.id.mIvQr1)
        ivQr1.setBackgroundColor(resources.getColor(R.color.color_qr_title_weixin))
        this.findViewById<TextView>(R.id.mTvQr1).setText("微信")
        val bitmapWeiXin = QrBitmapLoader.createQrBitmap(this, wxQrcode, R.mipmap.icon_pop_weixin)
        if (null != bitmapWeiXin) {
            ivQr1.setImageBitmap(bitmapWeiXin)
        }
        val ivQr2 = this.findViewById<ImageView>(R.id.mIvQr2)
        ivQr2.setBackgroundColor(resources.getColor(R.color.color_qr_title_zfb))
        this.findViewById<TextView>(R.id.mTvQr2).setText("支付宝")
        val bitmapZfb = QrBitmapLoader.createQrBitmap(this, aliQrcode, R.mipmap.icon_pop_zfb)
        if (null != bitmapZfb) {
            ivQr2.setImageBitmap(bitmapZfb)
        }
    }

    private fun showAlert(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage(msg)
        // With cancelable false, back or outside taps cannot dismiss the dialog; only the OK
        // button does, and it closes the screen.
        builder.setCancelable(false)
        builder.setPositiveButton("确定") { dialog, which -> this@PayActivity.finish() }
        builder.show()
    }
}
