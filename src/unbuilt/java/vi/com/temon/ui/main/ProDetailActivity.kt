/*
 * Shows a product detail screen with an ad carousel area, description images, name, picture and
 * price, a countdown on the cancel button, and payment QR codes. initData runs in a fixed order:
 * load the show config, look up the product from the intent id, build the detail section (which
 * also binds cancel), hand the product to PayNavigator, validate and bind the product, start the
 * countdown, then request QR codes. The MixADView follows the lifecycle: it resumes in onResume,
 * pauses in onPause and stops playback in onDestroy. Presenter callbacks close the screen on
 * payment success, countdown end or out-of-stock.
 */
package vi.com.temon.ui.main

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import base.BaseActivity
import contract.PayView
import display.QrDisplayer
import extension.ImageLoader
import utils.AdConfigHolder
import utils.Logger
import utils.PayNavigator
import utils.QrBitmapLoader
import utils.ScreenUtils
import presenter.PayPresenter
import config.AppConfig
import tools.ToastUtil
import vi.com.temon.R
import vi.com.temon.model.bean.ConfigShowBean
import vi.com.temon.model.bean.MqttBean
import vi.com.temon.model.bean.Product
import vi.com.temon.ui.view.MixADView

/**
 * 商品详情界面
 * 广告视频
 * 商品名称
 * 价格
 * 商品图片
 * 二维码
 */
class ProDetailActivity : BaseActivity<PayView, PayPresenter>(), PayView {

    companion object Starter {
        fun start(context: Context?, prodId: Int) {
            if (context == null || prodId == 0)
                return
            val intent = Intent(context, ProDetailActivity::class.java)
            intent.putExtra(AppConfig.keyProductId, prodId)
            context.startActivity(intent)
        }
    }

    private val layoutId: Int = R.layout.activity_product_detailx

    private var product: Product? = null
    /**
     * Filled at the start of initData from getConfigShow; showPayQrCode declares its own local of
     * the same name from getConfigInfo.
     */
    private var configShow: ConfigShowBean? = null

    private var orderNo: String? = null

    /**
     * Set once in initData, so cancel taps within 1000 ms of opening are rejected.
     */
    private var lastClickTime: Long = 0L

    /**
     * Limits the "too fast" toast to one showing per screen instance.
     */
    private var fastClickWarned: Boolean = false

    /**
     * Restarts the ad view each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        val mixADView = this.findViewById<MixADView>(R.id.mMixADView)
        mixADView.resumeAd()
    }

    /**
     * Pauses the ad while the screen is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        val mixADView = this.findViewById<MixADView>(R.id.mMixADView)
        mixADView.pauseAd()
    }

    override fun initData() {
        configShow = getPresenter().getConfigShow()
        lastClickTime = System.currentTimeMillis()

        val bundle = intent
        val prodId = bundle.getIntExtra(AppConfig.keyProductId, 0)
        //获取商品信息
        product = getPresenter().getProduct(prodId)
        // With a null product the screen toasts and closes before bindDetailSection, which reads
        // product fields.
        if (null == this.product) {
            ToastUtil.show("未查询到该商品")
            this.finish()
            return
        }

        Logger.log("Vii","------>>mProduct carouselImgs= ${product?.carouselImgs?.size}" )
        Logger.log("Vii","------>>mProduct descImgs= ${product?.descImgs?.size}" )

        //描述区 广告视频或商品详情图片
        bindDetailSection()

        // Runs before bindProduct validates the product, so it also happens for a product that
        // then triggers an alert.
        PayNavigator.navigateWithProduct(this, PayNavigator.detailTarget(), this.product)


        val productShown = bindProduct()
        val timeLimit = 50
        // The countdown starts whether or not validation passed, so an alerted screen still times
        // out and closes.
        getPresenter().startCountdown(timeLimit)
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

    override fun updateCountdown(logo: String?) {
        super.updateCountdown(logo)
        val viewCancel = findViewById<TextView>(R.id.mTvCancel)
        viewCancel.setText(logo)
    }

    override fun onDestroy() {
        super.onDestroy()
        var mixADView = findViewById<MixADView>(R.id.mMixADView)
       // Stops ad playback after the base class's teardown.
       mixADView.stopPlayback()
    }

    override fun showPayQrCode(qrCodeBean: MqttBean.AAB) {
        orderNo = qrCodeBean.orderNo
        val configShow = getPresenter().getConfigInfo()
        // This uses the same type mapping as PayActivity: 2 is WeChat, 1 is Alipay, 6 is the mixed
        // code, and anything else shows both codes. For type 6 this screen sizes the code from
        // h_qr_code_big and shows no mix hint layout.
        when(configShow?.qrCodeType){
            2 -> {
                //微信
                findViewById<LinearLayout>(R.id.mLayoutQr1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.mLayoutQr2).visibility = View.GONE
                val ivQr1 = findViewById<ImageView>(R.id.mIvQr1)
                ivQr1.setBackgroundColor(resources.getColor(R.color.color_qr_title_weixin))
                findViewById<TextView>(R.id.mTvQr1).text = "微信"
                val bitmapWeiXin = QrBitmapLoader.createQrBitmap(this, qrCodeBean.wxQR, R.mipmap.icon_pop_weixin,  0)
                if (null != bitmapWeiXin) {
                    ivQr1.setImageBitmap(bitmapWeiXin)
                }
            }
            1 -> {
                //支付宝
                findViewById<LinearLayout>(R.id.mLayoutQr1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.mLayoutQr2).visibility = View.GONE
                val ivQr1 = findViewById<ImageView>(R.id.mIvQr1)
                ivQr1.setBackgroundColor(resources.getColor(R.color.color_qr_title_zfb))
                findViewById<TextView>(R.id.mTvQr1).text = "支付宝"
                val bitmapZfb = QrBitmapLoader.createQrBitmap(this, qrCodeBean.aliQR, R.mipmap.icon_pop_zfb, 0)
                if (null != bitmapZfb) {
                    ivQr1.setImageBitmap(bitmapZfb)
                }
            }
            6 -> {
                //混合二维码
                val width = resources.getDimensionPixelSize(R.dimen.h_qr_code_big)
                val height = resources.getDimensionPixelSize(R.dimen.h_qr_code_big)
                val ivQr1 = findViewById<ImageView>(R.id.mIvQr1)
                val layoutParams = ivQr1.layoutParams
                layoutParams.width = width
                layoutParams.height = height
                ivQr1.layoutParams = layoutParams
                findViewById<LinearLayout>(R.id.mLayoutQr1).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.mLayoutQr2).visibility = View.GONE
                ivQr1.setBackgroundColor(resources.getColor(R.color.color_qr_title_mix))
                findViewById<TextView>(R.id.mTvQr1).text = "支付宝或微信扫码付款"
                val bitmapMix = QrBitmapLoader.createQrBitmap(this, qrCodeBean.mixQR, margin = 0)
                if (null != bitmapMix) {
                    ivQr1.setImageBitmap(bitmapMix)
                }
            }
            else -> {
                //无支付类型显示双二维码
                showQrCodes(qrCodeBean.wxQR, qrCodeBean.aliQR)
            }
        }
    }

    override fun onPaySuccess(orderNo: String) {
        this.finish()
    }

    override fun onOutOfStock() {
        // Out-of-stock from the presenter shows a toast and closes the screen.
        ImageLoader.toast(this, "该商品暂时缺货")
        finish()
    }

    override fun onCountdownEnd() {
        super.onCountdownEnd()
        this.finish()
    }


    /**
     * 显示二维码
     */
    private fun showQrCode() {
        val mqttBean = getPresenter().getConfigInfo()
        // A null product falls back to ch 0 rather than throwing.
        val chArr = intArrayOf(product?.ch ?: 0)
        QrDisplayer.display(AdConfigHolder.build(chArr, mqttBean?.qrCodeType ?: 0))
    }

    /**
     * 显示商品名称，图片，价格
     */
    private fun bindProduct(): Boolean {
        // A null or 0 product id shows an alert whose OK button closes the screen.
        if (product?.productId == null || product!!.productId == 0L) {
            showAlert("商品信息有误")
            return false
        }
        if (product != null && product!!.margin == 0) {
            showAlert("该商品暂时缺货")
            return false
        }

        // An empty or null picture URL falls back to the bundled mini logo.
        if (!TextUtils.isEmpty(product?.pic)) {
            ImageLoader.load( findViewById(R.id.mIvPic), this, product?.pic)
        } else {
            findViewById<ImageView>(R.id.mIvPic).setImageResource(R.mipmap.icon_logo_mini)
        }

        val tvName = findViewById<TextView>(R.id.mTvName)
        tvName.text = product?.name
        val tvPrice = findViewById<TextView>(R.id.mTvPrice)
        // A null price becomes 0. For example, 990 displays as "价格： ¥9.9".
        tvPrice.text = "价格： ¥" + 1.0 * (product?.price ?: 0L) / 100
        return true
    }

    /**
     * 商品详情广告视频或图片
     */
    private fun bindDetailSection() {
        // With no carousel images, the video area is hidden.
        if (null == product?.carouselImgs || product?.carouselImgs!!.isEmpty()) {
            findViewById<RelativeLayout>(R.id.mLayoutVideo).visibility = View.GONE
        } else {
            //显示广告视频
            var adInfo = getPresenter().getConfigUI()
            if (adInfo != null) {
                var width = ScreenUtils.getScreenWidth(this)
                //设置图片高度
                val height: Int =
                    (width.toDouble() / adInfo.adScale.toDouble()).toInt()
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                val layoutVideo: RelativeLayout = this.findViewById(R.id.mLayoutVideo)
                layoutVideo.layoutParams = params
            }
            findViewById<RelativeLayout>(R.id.mLayoutVideo).visibility = View.VISIBLE
            val mixAdView: MixADView = this.findViewById(R.id.mMixADView)
            // The carousel image list feeds the MixADView.
            mixAdView.setData(product?.carouselImgs)

        }
        //显示商品图片详情
        val descImgs = product?.descImgs
        var layoutProDetail = findViewById<LinearLayout>(R.id.mLayoutDetailPic)
        // The description panel shows only with at least one image URL.
        if (null == descImgs || descImgs.isEmpty()) {
            layoutProDetail.visibility = View.GONE
        } else {
            layoutProDetail.visibility = View.VISIBLE
            val imgs: List<String>? = this.product?.descImgs
            if (null != imgs) {
                addDetailImages(imgs)
            }
        }

        // The cancel button is bound here rather than in a separate method; it applies the same
        // 1000 ms guard from opening and navigates to the cancel target before closing.
        findViewById<TextView>(R.id.mTvCancel).setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime < 1000) {
                if (!fastClickWarned) {
                    ToastUtil.show("您操作太快啦，请重试")
                    fastClickWarned = true
                }
                return@setOnClickListener
            }
            PayNavigator.navigate(this, PayNavigator.cancelTarget())
            this.finish()
        }

    }

    //显示双二维码
    private fun showQrCodes(wxQrcode: String?, aliQrcode: String?) {
        // Both QR panels become visible; the WeChat code goes first and the Alipay code second,
        // with the loader's default margin.
        val llQr1: LinearLayout = findViewById(R.id.mLayoutQr1)
        llQr1.visibility = View.VISIBLE
        val llQr2: LinearLayout = findViewById(R.id.mLayoutQr2)
        llQr2.visibility = View.VISIBLE
        val ivQr1 = this.findViewById<ImageView>(R.id.mIvQr1)
        ivQr1.setBackgroundColor(resources.getColor(R.color.color_qr_title_weixin))
        findViewById<TextView>(R.id.mTvQr1).setText("微信")
        val bitmapWeiXin = QrBitmapLoader.createQrBitmap(this, wxQrcode, R.mipmap.icon_pop_weixin)
        if (null != bitmapWeiXin) {
            ivQr1.setImageBitmap(bitmapWeiXin)
        }

        val ivQr2 = this.findViewById<ImageView>(R.id.mIvQr2)
        ivQr2.setBackgroundColor(resources.getColor(R.color.color_qr_title_zfb))
        findViewById<TextView>(R.id.mTvQr2).text = "支付宝"
        val bitmapZfb = QrBitmapLoader.createQrBitmap(this, aliQrcode, R.mipmap.icon_pop_zfb)
        if (null != bitmapZfb) {
            ivQr2.setImageBitmap(bitmapZfb)
        }
    }

    /**
     * Each URL appends a full-width, wrap-height FIT_XY image to mLayoutDetail. Existing children
     * are not removed, so calling this again adds the images again.
     */
    private fun addDetailImages(descPicUrls: List<String>){
        descPicUrls.forEach{
            val imageView = ImageView(this)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            imageView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            ImageLoader.load(imageView, this, it)
            findViewById<LinearLayout>(R.id.mLayoutDetail).addView(imageView)
        }

    }

    private fun showAlert(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage(msg)
        // Because the dialog is not cancelable, only the OK button dismisses it, and that closes
        // the screen.
        builder.setCancelable(false)
        builder.setPositiveButton("确定") { dialog, which -> this@ProDetailActivity.finish() }
        builder.show()
    }
}
