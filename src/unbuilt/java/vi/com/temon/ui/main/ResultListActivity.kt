/*
 * Shows the outcome of a delivery. It takes a MqttBean.AAC from the intent, hands it to
 * ResultListPresenter, and renders what the presenter reports back through showChannel, showStatus
 * and showSprText. Callers launch it through start, which stores the result under
 * AppConfig.extraAac(), the same key initData reads. The back key is swallowed, and destroying the
 * screen posts SPRING_PAGE_FINISH.
 */
package vi.com.temon.ui.main

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import d5.AppConfig
import e5.BaseActivity
import f5.ResultListView
import k5.ImageLoader
import kotlinx.android.synthetic.main.activity_result_list.*
import l5.TouchUtil
import n5.ResultListPresenter
import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.model.bean.Channel
import vi.com.temon.model.bean.EventEnum
import vi.com.temon.model.bean.MqttBean
import w5.ToastUtil

/**
 * 出货结果列表
 */
class ResultListActivity : BaseActivity<ResultListView, ResultListPresenter>(),
        ResultListView {

    /**
     * Result read from the intent in initData; it is the object handed to the presenter.
     */
    private var payResult: MqttBean.AAC? = null

    override fun showSprText(text: String?) {
        mTvSpr.text = text
    }

    override val layoutRes = R.layout.activity_result_list

    override fun showChannel(springBean: Channel) {
        // The product is looked up by the channel's no; when none is found, the name becomes null
        // and the loader gets a null picture.
        val product = presenter.getProduct(springBean.no)
        ImageLoader.load(mIvPic, this, product?.pic)
        mTvName.text = product?.name
    }

    override fun initData() {
        payResult = intent.getSerializableExtra(AppConfig.extraAac()) as MqttBean.AAC
        // A result with no channels shows a failure toast and finishes the screen.
        if (payResult!!.chs.isEmpty()) {
            ToastUtil.show("出货失败")
            finish()
        }
        payResult?.let {
            presenter.loadPayResult(it)
            // Index 0 asks the presenter for the first channel of the loaded result.
            presenter.selectChannel(0)
        }
    }

    override fun bindPresenter() {
        binder.attach(this)
    }

    override fun showStatus(bombSuccess: Boolean, text: String?) {
        mLayoutStatus.visibility = View.VISIBLE
        if (bombSuccess) {
            mIvStatus.setImageResource(R.drawable.pay_result_succ)
            mTvStatus.setTextColor(resources.getColor(R.color.color_green0))
        } else {
            mIvStatus.setImageResource(R.drawable.pay_result_fail)
            mTvStatus.setTextColor(resources.getColor(R.color.color_red3))
        }
        mTvStatus.text = text
    }

    override fun onDestroy() {
        // The event is posted before super.onDestroy runs.
        TouchUtil.postEvent(EventEnum.SPRING_PAGE_FINISH)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the user cannot leave this screen that way.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun exitApp() {
        App.getInstance().exit()
    }

    companion object{
        fun start(context: Context?, payResult: MqttBean.AAC?){
            // A null context or a null result returns silently without launching anything.
            context?:return;payResult?:return
            val intent = Intent(context, ResultListActivity::class.java)
            intent.putExtra(AppConfig.extraAac(), payResult)
            context.startActivity(intent)
        }

    }
}
