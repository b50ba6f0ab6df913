/*
 * Shows a list of image sources in a ViewPager, one page each. Every page inflates a single image
 * layout, loads its entry, and finishes the hosting Activity when tapped. Each page object is the
 * inflated view itself, which isViewFromObject compares by identity and destroyItem removes.
 */
package vi.com.temon.ui.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import unnamed.loadImage
import vi.com.temon.R

class ShowBigPicAdapter(private val mContext: Context, mImgList: List<String>) :
    PagerAdapter() {
    /**
     * 设置图片资源
     * 属性
     */
    private var mImgList: ArrayList<String> = ArrayList()
    private val inflater: LayoutInflater

    /**
     * -------ViewPager页面逻辑代码-------
     */
    init {
        // The given list is copied, so later changes to the caller's list do not change getCount.
        this.mImgList.addAll(mImgList)
        inflater = LayoutInflater.from(mContext)
    }

    // 销毁item
    override fun destroyItem(container: View, i: Int, obj: Any) {
        (container as ViewPager).removeView(obj as View)
    }

    // 获取图片数量
    override fun getCount(): Int {
        return mImgList.size
    }

    // 创建item
    @SuppressLint("InflateParams")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated without a parent, so the layout root's layout attributes are not applied before
        // addView.
        val view = inflater.inflate(R.layout.product_pic_only_item, null)
        val imageView = view.findViewById<ImageView>(R.id.iv_item_product_pic_only)
        imageView.loadImage(mContext, mImgList[position])
        container.addView(view)
        // 点击事件、点击图片退出，返回上一页
        imageView.setOnClickListener { (mContext as Activity).finish() }
        return view
    }

    // 判断否则创建的对象是否是view从哪里来的
    override fun isViewFromObject(v: View, obj: Any): Boolean {
        return v === obj
    }
}
