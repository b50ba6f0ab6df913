/*
 * Extension helpers for Android screens: Glide image loading into an ImageView, pixel text sizing,
 * explicit-Intent navigation from an Activity or Fragment, toasts through ToastUtil, and a reified
 * Gson parse. Each function is stateless and stands alone. The image loaders only build a Glide
 * request bound to the view, and Glide does the loading asynchronously.
 */
package com.syravio.temon_base.helper.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.google.gson.Gson
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.ToastUtil

import java.io.File

/**
 * Only T's raw class reaches Gson, so for a generic T such as List<Foo> the type arguments are not
 * passed on.
 */
inline fun <reified T> Gson.fromJson(json: String) = this.fromJson(json, T::class.java)


/**
 * 加载图片
 */
fun ImageView.load(context: Context,url: String?){
    // The timeout is in milliseconds (20 * 1000 = 20 seconds), and url is passed to Glide
    // unchecked.
    Glide.with(context)
        .load(url)
        .timeout(20 * 1000)
        .into(this)
}

fun ImageView.loadAD(context: Context, path: String) {
    val file = File(path)
    // When the file is missing, Glide is never called; the image is cleared so the view does not
    // keep showing its previous picture.
    if (!file.exists()) {
        Logger.w("Vii", "图片文件不存在：$path")
        this.setImageDrawable(null)
        return
    }

    try {
        // override asks for a 1080 by 1920 pixel decode instead of the view's measured size,
        // thumbnail(0.25f) shows a quarter-size version first, and dontAnimate skips the fade.
        Glide.with(context)
            .load(file)
            .override(1080, 1920)
            .thumbnail(0.25f)
            .dontAnimate()
            .into(this)
    } catch (e: Exception) {
        // This only catches exceptions thrown while the request is built and started, such as
        // Glide.with on a destroyed Activity; asynchronous load failures never reach it.
        Logger.e("Vii", "Glide加载异常：${e.message}")
        this.setImageDrawable(null)
    }
}


/**
 * 加载图片（渐显过渡）
 */
fun ImageView.loadCircle(context: Context,url: String?,placeholder: Int){
    // With cross-fade enabled, the placeholder fades out while the image fades in, rather than the
    // image being drawn over it.
    val factory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
    Glide.with(context)
        .load(url)
        .placeholder(placeholder)
        .timeout(20 * 1000)
        .transition(DrawableTransitionOptions.withCrossFade(factory))
        .into(this)
}

/**
 * 加载图片（渐显过渡）
 * 判断下载结果
 */
fun ImageView.loadCircle(context: Context, url: String?,
                         placeholder: Int, width: Int, height: Int, onLoadFailed: ((GlideException?) -> Unit)? =null
){
    val factory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
    Glide.with(context)
        .load(url)
        .timeout(20 * 1000)
        .placeholder(placeholder)
        .override(width,height)
        .transition(DrawableTransitionOptions.withCrossFade(factory))
        .listener(object : RequestListener<Drawable> {
            // The callback receives Glide's exception, which may be null; returning false lets
            // Glide carry on with its normal failure handling on the target.
            override fun onLoadFailed(
                e: GlideException?, model: Any?,
                target: Target<Drawable>, isFirstResource: Boolean
            ) = run { onLoadFailed?.invoke(e); false }

            // Returning false leaves Glide to set the drawable on the view and run the cross-fade.
            override fun onResourceReady(
                resource: Drawable, model: Any, target: Target<Drawable>?,
                dataSource: DataSource, isFirstResource: Boolean
            ) = false
        })
        .into(this)
}

/**
 * The unit is raw pixels, not sp, so 24f gives 24 px text whatever the user's font scale.
 */
fun TextView.setSize(size:Float){
    this.setTextSize(TypedValue.COMPLEX_UNIT_PX,size)
}

/**
 * 跳转目标页
 * @param cls 目标页
 * @param requestCode 请求标示
 * @param bundle 封装数据
 */
inline fun Activity.navigateForResult(requestCode: Int,cls: Class<*>, bundle: Bundle? = null) {
    val intent = Intent(this, cls)
    bundle?.let {
        intent.putExtras(it)
    }
    // The result comes back to this Activity's onActivityResult with the same requestCode.
    startActivityForResult(intent, requestCode)
}

/**
 * 跳转目标页
 * @param cls 目标页
 * @param bundle 封装数据
 */
inline fun Activity.navigateTo(cls: Class<*>, bundle: Bundle? = null) {
    val intent = Intent(this, cls)
    bundle?.let {
        intent.putExtras(it)
    }
    startActivity(intent)
}

/**
 * 跳转目标页
 * @param cls 目标页
 * @param bundle 封装数据
 */
inline fun Fragment.navigateTo(cls: Class<*>, bundle: Bundle? = null) {
    val intent = Intent(context, cls)
    bundle?.let {
        intent.putExtras(it)
    }
    startActivity(intent)
}

/**
 * 吐司扩展方法
 */
inline fun Activity.showToast(resourcesID:Int){
    // getString throws Resources.NotFoundException for an unknown id.
    ToastUtil.shortShow(this,resources.getString(resourcesID))
}
inline fun Activity.showToast(string: String?){
    // A null string becomes "" so ToastUtil always receives a non-null value.
    ToastUtil.shortShow(this,string?:"")
}
inline fun Fragment.showToast(resourcesID: Int){
    // requireContext throws IllegalStateException when the fragment is not attached.
    ToastUtil.shortShow(requireContext(), resources.getString(resourcesID))
}
inline fun Fragment.showToast(string: String?){
    ToastUtil.shortShow(requireContext(), string?:"")
}
