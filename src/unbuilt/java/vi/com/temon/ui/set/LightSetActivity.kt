/*
 * Settings screen for the light curtain: on start it fetches the database helper, fills a cabinet
 * spinner, starts the presenter's countdown and writes two type labels and an info text into the
 * layout. All view lookups go through getViewById, which caches results by id. The countdown ties
 * the screen together: each touch resets it, pausing and resuming the activity pauses and resumes
 * it, and when it finishes the activity closes itself.
 */
package vi.com.temon.ui.set

import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import base.BaseActivity
import contract.TempSetView
import presenter.TempSetPresenter
import vi.com.temon.R
import vi.com.temon.app.App
import vi.com.temon.model.db.DBHelper
import vi.com.temon.ui.view.ToolBarLayout
import vi.com.temon.ui.view.effect.EffectColorButton

/**
 * 光幕 设置
 */
class LightSetActivity : BaseActivity<TempSetView, TempSetPresenter>(), TempSetView {
    private val layoutId = R.layout.activity_light_set

    private var dbHelper: DBHelper? = null

    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Kotlin's getOrPut treats a stored null as missing, so an id that is not in the layout is
     * looked up again on every call. The cast to T is unchecked, so a wrong type argument fails at
     * the caller, not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T: View?> getViewById(id: Int): T?
            = viewCache.getOrPut(id) { findViewById<T>(id) } as? T

    override fun getLayoutRes(): Int = layoutId

    override fun initView() {
        dbHelper = App.getInstance().getDataManager().getDbHelper()
        initSpinner()
        initEmptyState()
        getPresenter().startCountDown()
        getViewById<EffectColorButton>(R.id.mTvSimple)!!.setText("光幕类型1")
        getViewById<EffectColorButton>(R.id.mTvBox)!!.setText("光幕类型2")
        getViewById<TextView>(R.id.mTvData)!!.text = "目前使用101主板\n光幕类型1：电机转一圈\n光幕类型2：电机转动直到有结果，最多7秒"

    }

    private var selectedMode = 1


    private fun initEmptyState() {

    }


    private fun initSpinner() {
        val spinnerItems = ArrayList<String>()
        // 1 until 10 excludes 10, so the spinner shows nine entries, numbered 1 to 9.
        for (i in 1 until 10) {
            spinnerItems.add("第${i}柜")
        }
        val adapter = ArrayAdapter<String>(this, R.layout.layout_spinner_item,spinnerItems)
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
        getViewById<Spinner>(R.id.mSpGui)!!.adapter = adapter
        getViewById<Spinner>(R.id.mSpGui)!!.onItemSelectedListener = SpinnerSelectListener()
    }

    override fun injectComponent() {
        getActivityComponent().inject(this)
    }

    override fun showCountDown(s: String?) {
        super.showCountDown(s)
        getViewById<ToolBarLayout>(R.id.mToolBar)!!.setSubtitle(s ?: "")
    }

    override fun onCountDownFinish() {
        super.onCountDownFinish()
        finish()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // A touch anywhere on the screen restarts the countdown before the event is delivered, so
        // the screen only closes after a period with no touches.
        getPresenter().resetCountDown(0)
        return super.dispatchTouchEvent(ev)
    }

    override fun onPause() {
        super.onPause()
        getPresenter().setCountDownPaused(true)
    }

    override fun onResume() {
        super.onResume()
        getPresenter().setCountDownPaused(false)
    }

    /**
     * Spinner选择监听器
     */
    private class SpinnerSelectListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

        }

        override fun onNothingSelected(parent: AdapterView<*>) {
        }

    }
}
