/*
 * Shows a payment screen for one product. Launcher.start puts a channel number in the intent.
 * initData looks that product up, checks it, fills in its picture, name and price, asks the
 * presenter for an order and shows a QR through QrDisplayer. When the presenter calls
 * onOrderReceived, the order number is stored for startPay, and one or two QR images are drawn,
 * chosen by the config's qrCodeType. The cancel button does nothing during the first second after
 * start; after that it opens PayNavigator's default target. Pay success and timeout both finish
 * the activity.
 */
package vi.com.temon.ui.main

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import d5.AppConfig
import e5.BaseActivity
import f5.PayView
import j5.PaymentManager
import j5.QrDisplayer
import k5.ImageLoader
import l5.AdConfigHolder
import l5.PayNavigator
import l5.QrBitmapLoader
import n5.PayPresenter
import vi.com.temon.R
import vi.com.temon.model.bean.MqttBean
import vi.com.temon.model.bean.Product
import vi.com.temon.ui.view.effect.EffectColorButton
import w5.ToastUtil

/**
 * 支付页
 */
class WxFacePayActivity : BaseActivity<PayView, PayPresenter>(), PayView {
    /**
     * Set in initData. If the lookup returns null the activity finishes right away, so the later
     * `!!` reads run only with a found product.
     */
    private var product: Product? = null
    override val layoutId: Int = 2131492901
    /**
     * Stays null until onOrderReceived, and startPay passes it unchanged, so a WeChat pay tap
     * before an order arrives sends null.
     */
    private var orderNo: String? = null
    /**
     * Time when initData ran; the cancel button compares against it.
     */
    private var startTime: Long = 0
    /**
     * Keeps the "too fast" toast to at most one showing for the life of this activity.
     */
    private var toastShown = false
    override fun initData() {
        startTime = System.currentTimeMillis()
        // A missing extra reads as 0, which Launcher.start itself never sends.
        val ch = intent.getIntExtra(AppConfig.extraKey(), 0)
        product = presenter.findProduct(ch)
        if (product == null) {
            ToastUtil.show("未查询到该商品")
            finish()
            return
        }

        // Listeners are bound before the product is checked; if the check fails, the blocking
        // alert's button finishes the activity.
        bindClickListeners()
        // A zero product id or zero stock stops here, so no order is requested for it.
        if (!bindProductInfo()) return
        // The reply comes back later through onOrderReceived.
        presenter.requestOrder(50)
        showQrCode()
    }

    override fun injectDependencies() {
        injector.injectPay(this)
    }


    private fun showQrCode() {
        val chs = IntArray(1)
        chs[0] = product!!.ch

        val config = presenter.config()
        // A missing config falls back to type 0.
        val type = config?.qrCodeType ?: 0

        QrDisplayer.display(AdConfigHolder.qrCodesFor(chs, type))
    }

    private fun bindProductInfo(): Boolean {
        // 商品信息有误
        if (product != null && product!!.productId == 0L) {
            showAlert("商品信息有误")
            return false
        }

        // 缺货
        if (product != null && product!!.margin == 0) {
            showAlert("该商品暂时缺货")
            return false
        }

        val ivPic = findViewById<ImageView>(R.id.mIvPic)
        ImageLoader.load(ivPic, this, product?.pic)
        findViewById<TextView>(R.id.mTvName).text = product?.name

        // The price is kept in cents, and 1.0 forces floating division: 250 gives "¥2.5", while
        // 200 gives "¥2.0".
        findViewById<TextView>(R.id.mTvPrice).text = "¥" + 1.0 * product!!.price / 100
        return true
    }

    private fun bindClickListeners() {
        findViewById<EffectColorButton>(R.id.mTvCancel).setOnClickListener { _ ->
            val isFast = (System.currentTimeMillis() - startTime) < 1000
            if (isFast) {
                if (!toastShown) {
                    ToastUtil.show("您操作太快啦，请重试")
                    toastShown = true
                }
                return@setOnClickListener
            }
            PayNavigator.open(this@WxFacePayActivity, PayNavigator.defaultTarget())
            // Finishing right after navigating keeps this screen off the back stack.
            WxFacePayActivity@this.finish()
        }

        // Hides only the switch layout; it does not start a payment.
        findViewById<EffectColorButton>(R.id.mBtnPayQr).setOnClickListener { _ ->
            // 扫码支付
            findViewById<LinearLayout>(R.id.mLayoutSwitch).visibility = View.GONE
        }

        findViewById<EffectColorButton>(R.id.mBtnPayWx).setOnClickListener { _ ->
            startPay()
        }
    }

    private fun startPay() {
        // deviceInfo() is read twice, and either id may be null. The amount is the raw price in
        // cents, not the divided value shown on screen.
        PaymentManager.getInstance().pay(
            presenter.deviceInfo()?.weixin_appid,
            presenter.deviceInfo()?.weixin_mch_id,
            orderNo,
            product?.price.toString() + ""
        )
    }

    /**
     * Used for any qrCodeType other than 1, 2 and 6, and also for a null config. The first panel
     * shows WeChat and the second shows Alipay, and each bitmap is set only if it loads.
     */
    private fun showQrCodes(wxPath: String?, aliPath: String?) {
        findViewById<LinearLayout>(R.id.mLayoutQr1).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.mLayoutQr2).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mIvQr1)
            .setBackgroundColor(resources.getColor(2131099682))
        findViewById<TextView>(R.id.mTvQr1).text = "微信"
        val wx = QrBitmapLoader.loadQrCode(this@WxFacePayActivity, wxPath, 2131558485)
        if (wx != null) {
            findViewById<ImageView>(R.id.mIvQr1).setImageBitmap(wx)
        }

        findViewById<ImageView>(R.id.mIvQr2)
            .setBackgroundColor(resources.getColor(2131099678))
        findViewById<TextView>(R.id.mTvQr2).text = "支付宝"

        val ali =
            QrBitmapLoader.loadQrCode(this@WxFacePayActivity, aliPath, 2131558484)
        if (ali != null) {
            findViewById<ImageView>(R.id.mIvQr2).setImageBitmap(ali)
        }
    }

    private fun showAlert(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage(msg)
        builder.setCancelable(false)
        builder.setPositiveButton("确定") { _, _ -> finish() }
        builder.show()
    }


    @SuppressLint("SetTextI18n")
    override fun onOrderReceived(bean: MqttBean.AAB) {
        orderNo = bean.orderNo
        // A null config makes this null, which falls to the else branch.
        val type = presenter.config()?.qrCodeType
        when (type) {
            1 -> {
                // 支付宝二维码
                findViewById<LinearLayout>(R.id.mLayoutQr1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.mLayoutQr2).visibility = View.GONE
                findViewById<ImageView>(R.id.mIvQr1)
                    .setBackgroundColor(resources.getColor(2131099678))
                findViewById<TextView>(R.id.mTvQr1).text = "支付宝"
                val ali = QrBitmapLoader.loadQr(
                    this@WxFacePayActivity,
                    bean.aliQR,
                    2131558484,
                    0
                )
                if (ali != null) {
                    findViewById<ImageView>(R.id.mIvQr1).setImageBitmap(ali)
                }
            }

            2 -> {
                // 微信二维码
                findViewById<LinearLayout>(R.id.mLayoutQr1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.mLayoutQr2).visibility = View.GONE
                findViewById<ImageView>(R.id.mIvQr1)
                    .setBackgroundColor(resources.getColor(2131099682))
                findViewById<TextView>(R.id.mTvQr1).text = "微信"
                val wx =
                    QrBitmapLoader.loadQr(this@WxFacePayActivity, bean.wxQR, 2131558485, 0)
                if (wx != null) {
                    findViewById<ImageView>(R.id.mIvQr1).setImageBitmap(wx)
                }
            }

            6 -> {
                // 聚合二维码 - 放大显示
                val ivQr1 = findViewById<ImageView>(R.id.mIvQr1)
                // Type 6 sets both sides of mIvQr1 to one dimension resource, so the mixed code
                // shows larger and square.
                val layoutParams = ivQr1.layoutParams
                layoutParams.width = resources.getDimensionPixelSize(2131165644)
                layoutParams.height = resources.getDimensionPixelSize(2131165644)
                ivQr1.layoutParams = layoutParams

                findViewById<LinearLayout>(R.id.mLayoutQr1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.mLayoutQr2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.mLayoutHintMixLogo).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.mIvQr1)
                    .setBackgroundColor(resources.getColor(2131099767))
                findViewById<TextView>(R.id.mTvQr1).text = "支付宝或微信扫码付款"
                // Only margin is given by name; the other parameters keep their defaults.
                val wx = QrBitmapLoader.loadQrCode(
                    this@WxFacePayActivity,
                    bean.mixQR,
                    margin = 0
                )
                if (wx != null) {
                    findViewById<ImageView>(R.id.mIvQr1).setImageBitmap(wx)
                }
            }

            else -> {
                showQrCodes(bean.wxQR, bean.aliQR)
            }
        }
    }

    /**
     * The order number is not used; success just closes the screen.
     */
    override fun onPaySuccess(orderNo: String) {
        finish()
    }

    /**
     * An aborted payment leaves the screen open.
     */
    override fun onPayAborted() {
    }

    override fun setSubtitle6(subtitle: String?) {
        super.setSubtitle6(subtitle)
        // The subtitle is also shown as the cancel button's text.
        findViewById<EffectColorButton>(R.id.mTvCancel).text = subtitle
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onTimeout() {
        super.onTimeout()
        finish()
    }

    companion object Launcher {
        fun start(context: Context?, ch: Int) {
            // A null context or channel 0 is ignored silently. The channel goes under
            // AppConfig.extraKey(), the key initData reads.
            if (context == null) return
            if (ch == 0) return
            val intent = Intent(context, WxFacePayActivity::class.java)
            intent.putExtra(AppConfig.extraKey(), ch)
            context.startActivity(intent)
        }
    }
}
