/*
 * Extension helpers that load images into an ImageView with Glide and show short toasts from an
 * Activity or Fragment. Every image load uses a 20-second timeout. The variants differ in
 * cropping, corner rounding, cross-fade and a failure callback. The toast helpers resolve string
 * resources, or replace null text with an empty string, before handing the text to ToastUtil.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.syravio.temon_base.helper.util.ToastUtil

/**
 * Plain load with no transformation or transition set here.
 */
fun ImageView.loadImage(context: Context, path: String?) {
   Glide.with(context).load(path)
        .timeout(20000)
        .into(this)
}





/**
 * Always center-crops; corners above zero also round the corners by that many pixels, while zero
 * or less leaves them square.
 */
fun ImageView.loadCroppedImage(context: Context, path: String?, corners: Int) {
    val request = DrawableCrossFadeFactory.Builder()
        .setCrossFadeEnabled(true) // 启用渐显
        .build()
    Glide.with(context).load(path)
        .timeout(20000)
        .transform(if (corners > 0) MultiTransformation(CenterCrop(), RoundedCorners(corners)) else CenterCrop())
        .transition(DrawableTransitionOptions.withCrossFade(request)).into(this)
}



/**
 * 加载图片（带渐显过渡和错误回调）
 *
 * @param context 上下文
 * @param path 图片路径
 * @param radiusDp 未使用
 * @param requiredWidth 解码宽度
 * @param requiredHeight 解码高度
 * @param onFailure 错误回调：参数为加载异常（可选）
 */
fun ImageView.loadImageWithCallback(
    context: Context,
    path: String?,
    radiusDp: Int,
    requiredWidth: Int,
    requiredHeight: Int,
    onFailure: ((GlideException?) -> Unit)?
) {
    // 1. 配置渐显过渡选项
    val requestOptions = DrawableCrossFadeFactory.Builder()
        .setCrossFadeEnabled(true)
        .build()

    // 2. 调用 Glide 加载
    Glide.with(context)
        .load(path)
        .timeout(20000) // 超时时间 20 秒
        .override(requiredWidth, requiredHeight) // 解码尺寸
        .transition(DrawableTransitionOptions.withCrossFade(requestOptions)) // 应用渐显过渡
        .listener(object : RequestListener<Drawable> {
            // 回调处理
            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                return false // 加载成功：交由 Glide 处理图片显示
            }
            // Runs on every failed load with a possibly null exception; returning false still lets
            // Glide apply its own failure handling to the target.
            override fun onLoadFailed(glideException: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                onFailure?.invoke(glideException)
                return false // 加载失败：回调外部处理（可选）
            }
        })
        // 3. 绑定到 ImageView
        .into(this)
}


/**
 * 通过资源 id 显示 Toast
 */
fun Activity.showResToast(resId: Int) {
    val message = this.resources.getString(resId)
    ToastUtil.shortShow(this, message)
}

/**
 * 显示 Toast 文本，null 时显示空字符串
 */
fun Activity.showToast(message: String?) {
    ToastUtil.shortShow(this, message?:"")
}

/**
 * requireContext throws if the fragment is not attached, so call these only while it is attached.
 */
fun Fragment.showFragmentResToast(resId: Int) {
    val message = this.resources.getString(resId)
    ToastUtil.shortShow(this.requireContext(), message)
}

fun Fragment.showFragmentToast(message: String?) {
    ToastUtil.shortShow(this.requireContext(), message?:"")
}
