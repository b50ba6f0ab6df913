/*
 * Shows a home-screen status panel made of a progress bar, a status image, a hint text and an
 * action button, inflated from a view binding. Construction inflates the binding first and then
 * applies the optional XML attributes. After that, callers either drive the panel through
 * setErrorStatus with a status code or set each part with the individual setters. The operate
 * button's click handler is shared state: setBtnListener installs it, and some status codes
 * replace it with their own.
 */
package vi.com.temon.ui.view

import status.HomeStatusCode
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.helper.util.RQcodeUtils
import com.syravio.temon_base.helper.util.ToastUtil
import device.DeviceInfo
import vi.com.temon.R
import vi.com.temon.databinding.ViewHomeStatusBinding

class HomeStatusLayout @JvmOverloads constructor(

    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,

    ) : RelativeLayout(context, attrs, defStyleAttr) {

    var mOnClickListener: OnClickListener? = null
    private lateinit var binding: ViewHomeStatusBinding

    /**
     * The binding must be inflated before retrieveAttributes runs, because every setter it calls
     * dereferences the lateinit binding.
     */
    init {
        init(context)
        if (attrs != null) {
            retrieveAttributes(attrs)
        }
    }

    fun init(context: Context) {

        binding = ViewHomeStatusBinding.inflate(LayoutInflater.from(context), this, true)

    }

    @SuppressLint("SetTextI18n")
    fun retrieveAttributes(attrs: AttributeSet) {
        // Attributes are read by position: 0 is the button text, 1 is the hint, 2 is the icon
        // resource, 3 is button visibility and 4 is progress visibility. The booleans default to
        // false, so the button and progress bar start hidden unless enabled.
        val array = context.obtainStyledAttributes(attrs, R.styleable.HomeStatusView)
        setImgIcon(array.getResourceId(2, 0))

        showBtn(array.getBoolean(3, false))

        showProgress(array.getBoolean(4, false))

        setTextHint(array.getString(1))

        setTextBtn(array.getString(0))
        array.recycle()


        // Installs a handler that does nothing, so the button gets a click listener even before
        // setBtnListener is called.
        mOnClickListener = OnClickListener { }
        binding.mBtnOperate.setOnClickListener(mOnClickListener)
    }

    /**
     * Later calls to setErrorStatus for the port error or new device states replace this listener
     * on the button without updating the field.
     */
    fun setBtnListener(mOnClickListener: OnClickListener?) {
        this.mOnClickListener = mOnClickListener
        binding.mBtnOperate.setOnClickListener(this.mOnClickListener)
    }

    /**
     * States that return early keep the operate button visible with their own text and handler.
     * All other matched states fall through to hide the button at the end.
     */
    fun setErrorStatus(state: Int) {
        when (state) {
            HomeStatusCode.loadingStatus() -> {
                binding.progressBar.visibility = VISIBLE
                // INVISIBLE rather than GONE keeps the image's layout space while the spinner
                // shows.
                binding.mIvStatus.visibility = INVISIBLE
                binding.mIvStatus.setImageResource(R.drawable.xml_drawable_loading)
                binding.mTvHint.setText("加载中...")
            }
            HomeStatusCode.portError(), HomeStatusCode.portErrorOther() -> {
                binding.progressBar.visibility = GONE
                binding.mIvStatus.visibility = VISIBLE
                binding.mIvStatus.setImageResource(R.drawable.temon_ic_status_device)
                binding.mTvHint.setText("设备串口异常")
                binding.mBtnOperate.visibility = VISIBLE
                binding.mBtnOperate.text = "去配置"
                // Clicking the button navigates to the route "/temon_set/out_ext" using this
                // view's context.
                binding.mBtnOperate.setOnClickListener { ARouter.getInstance().build("/temon_set/out_ext").navigation(this.context) }
                return
            }
            HomeStatusCode.networkError() -> {
                binding.progressBar.visibility = GONE
                binding.mIvStatus.visibility = VISIBLE
                binding.mIvStatus.setImageResource(R.drawable.xml_drawable_loading)
                binding.mTvHint.setText("网络异常")
            }
            HomeStatusCode.networkConnectError() -> {
                binding.progressBar.visibility = GONE
                binding.mIvStatus.visibility = VISIBLE
                binding.mIvStatus.setImageResource(R.drawable.xml_drawable_loading)
                binding.mTvHint.setText("网络连接异常")
            }
            HomeStatusCode.newDeviceFound() -> {
                binding.progressBar.visibility = GONE
                binding.mIvStatus.visibility = VISIBLE
                // The QR code is built from the device id, with an empty string used when the id
                // is null. It is then rendered to a bitmap together with the drawable
                // R.drawable.pop_top.
                var qrcode: String? =
                    RQcodeUtils.createWXQR(DeviceInfo.deviceId ?: "", 2, "")
                var bitmap: Bitmap =
                    RQcodeUtils.createQRImage(this.context, qrcode, R.drawable.pop_top)
                binding.mIvStatus.setImageBitmap(bitmap)
                binding.mTvHint.setText("发现新设备（" + DeviceInfo.deviceId + "）")

                binding.mBtnOperate.visibility = VISIBLE
                binding.mBtnOperate.text = "微信扫码绑定"
                binding.mBtnOperate.setOnClickListener { view ->
                    ToastUtil.show(this.context, "请使用微信扫描二维码，进行绑定")
                }
                return
            }
            HomeStatusCode.deviceDisabled() -> {
                binding.progressBar.visibility = GONE
                binding.mIvStatus.visibility = VISIBLE
                binding.mIvStatus.setImageResource(R.drawable.temon_ic_status_device)
                binding.mTvHint.setText("设备被禁用")
            }
            HomeStatusCode.productNotConfigured() -> {
                binding.progressBar.visibility = GONE
                binding.mIvStatus.visibility = VISIBLE
                binding.mIvStatus.setImageResource(R.drawable.temon_ic_status_device)
                binding.mTvHint.setText("未配置商品")
            }
            // Unknown states leave the view untouched
            else -> return
        }
        // This line is reached only by the matched states that did not return.
        binding.mBtnOperate.visibility = GONE
    }


    /**
     * A resource id of 0, which is also the XML default, hides the image entirely instead of
     * loading a resource.
     */
    fun setImgIcon(drawableRes: Int) {
        if (drawableRes != 0) {
            binding.mIvStatus.visibility = VISIBLE
            binding.mIvStatus.setImageResource(drawableRes)
        } else {
            binding.mIvStatus.visibility = GONE
        }
    }

    fun setTextHint(string: String?) {
        binding.mTvHint.setText(string)
    }

    /**
     * Returns the current text converted to a String, so the result is not null even though the
     * type allows it.
     */
    public fun getTextHint(): String? {
        return binding.mTvHint.text.toString()
    }

    public fun setTextBtn(string: String?) {
        binding.mBtnOperate.setText(string)
    }

    public fun getTextBtn(): String? {
        return binding.mBtnOperate.text.toString()
    }

    /**
     * GONE removes the view from layout, unlike the INVISIBLE used for the image while loading.
     */
    fun showBtn(showBtn: Boolean) {
        binding.mBtnOperate.visibility = if (showBtn) VISIBLE else GONE
    }

    public fun showProgress(showProgress: Boolean) {
        binding.progressBar.visibility = if (showProgress) VISIBLE else GONE
    }

}
