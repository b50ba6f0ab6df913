/*
 * Runs a lift test screen over a serial link. It shows six height fields loaded from the
 * presenter, a set of command buttons and a six-column grid of 60 positions. Buttons and grid taps
 * send commands through COMHelper. A grid tap reads the height field for its block of ten
 * positions and sends that height, then the handler opens that position's channel and later sends
 * down commands. Serial data arrives through comDataBack and updates the current height label. The
 * busy flag is shared between onItemClick and the handler, and views are looked up through
 * viewCache.
 */
package vi.com.temon.ui.set

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.vi.vioserial.COMSerial
import com.vi.vioserial.listener.OnComDataListener
import base.BaseActivity
import contract.LiftView
import helper.TouchUtil
import presenter.LiftPresenter
import adapters.LiftAdapter
import vi.com.temon.R
import vi.com.temon.helper.serial.COMHelper
import vi.com.temon.helper.serial.ComDataBean
import vi.com.temon.helper.serial.ComParseData
import vi.com.temon.model.bean.LiftHigh
import vi.com.temon.ui.view.ToolBarLayout
import vi.com.temon.ui.view.effect.EffectColorButton
import util.GridSpaceItemDecoration
import util.ToastUtil

/**
 * Serves as its own LiftView for the presenter and as the serial data listener, registered from
 * initViews until onDestroy.
 */
class TestLiftAvtivity : BaseActivity<LiftView, LiftPresenter>(), LiftView, OnComDataListener {
    /**
     * Set in initViews from the presenter; onSaveClick writes the edited fields into this same
     * object before passing it to saveLiftHigh.
     */
    private lateinit var mLiftHigh: LiftHigh
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Guards grid taps: set by onItemClick and cleared only by handler message 2, so it stays true
     * for 8 s after an accepted tap.
     */
    private var busy = false
    private var adapter: LiftAdapter? = null

    /**
     * Maps a view id to its found view and is filled lazily by findViewCached.
     */
    @JvmField
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Built while the activity is constructed, so messages run on that thread's looper; message 1
     * opens the channel for a grid position and message 2 ends the busy period.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    // onItemClick boxed the tapped position into msg.obj; here it is passed to
                    // openChannel as its decimal string.
                    val position = msg.obj as Int
                    COMHelper.openChannel("$position", 0)
                }
                // Clears the busy flag set in onItemClick, then sends the down command three
                // times.
                2 -> {
                    busy = false
                    //下放3次
                    COMHelper.downCmd()
                    COMHelper.downCmd()
                    COMHelper.downCmd()
                }
            }
        }
    }

    override fun onBack() {
        super.onBack()
        finish()
    }

    override val layoutId: Int = R.layout.activity_test_lift

    /**
     * Order matters: mLiftHigh must be loaded before the six fields are filled from it, and the
     * list and buttons are set up before loadData runs.
     */
    override fun initViews() {
        //初始化
        mLiftHigh = getPresenter().getLiftHigh()!!
        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        //监听串口
        COMSerial.addDataListener(this)
        (findViewCached(R.id.et_1) as EditText).setText(mLiftHigh.h1.toString())
        (findViewCached(R.id.et_2) as EditText).setText(mLiftHigh.h2.toString())
        (findViewCached(R.id.et_3) as EditText).setText(mLiftHigh.h3.toString())
        (findViewCached(R.id.et_4) as EditText).setText(mLiftHigh.h4.toString())
        (findViewCached(R.id.et_5) as EditText).setText(mLiftHigh.h5.toString())
        (findViewCached(R.id.et_6) as EditText).setText(mLiftHigh.h6.toString())
        //setup list
        setupList()
        bindButtons()
        getPresenter().loadData()
    }

    override fun injectDependencies() {
        getActivityComponent().inject(this)
    }

    /**
     * Only non-null lookups are stored, so an id missing from the layout is searched again on
     * every call.
     */
    fun findViewCached(id: Int): View? {
        val map = viewCache
        var view = map[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                map[id] = view
            }
        }
        return view
    }

    /**
     * Serial frames that parseLift cannot read (null result) leave the height label unchanged.
     */
    override fun comDataBack(path: String?, dataString: String?) {
        val lift = ComParseData.parseLift(path, dataString)
        lift?.let {
            (findViewCached(R.id.tv_high) as TextView).text = "当前高度: ${lift.position}"
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any touch, not only a press, resets the idle timer.
        getPresenter().resetIdleTime(0)
        // Only the press is checked, so the keyboard test runs once per gesture and not on every
        // move.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val text = findViewCached(R.id.et_high) as EditText
            // hide the soft keyboard when the touch falls outside the height input
            if (TouchUtil.shouldHideInput(text, ev)
                && window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && currentFocus != null
            ) {
                // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
                inputMethodManager?.hideSoftInputFromWindow(currentFocus?.windowToken, 2)
            }
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev)
    }

    override fun showSubtitle(subtitle: String?) {
        // A null subtitle is shown on the toolbar as an empty string.
        super.showSubtitle(subtitle)
        (findViewCached(R.id.mToolBar) as ToolBarLayout).setSubtitle(subtitle ?: "")
    }

    /**
     * Positions 0..59: six height fields, ten positions each.
     */
    fun buildPositionList(): List<Int> {
        val list = ArrayList<Int>()
        // Each value equals its index, so a cell's value is also its position number.
        for (i in 0..59) {
            list.add(i)
        }
        return list
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops serial callbacks from reaching a destroyed activity.
        COMSerial.removeDataListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Tells the presenter the screen is in the background; onResume clears the same flag.
        getPresenter().setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        getPresenter().setPaused(false)
    }

    /**
     * Click handlers are static and receive the activity as a parameter when they need its fields,
     * views or presenter.
     */
    companion object {
        /**
         * Up, down and stop differ only in the two values passed to testLift: 200 and 1, 200 and
         * 0, and 0 and 0.
         */
        @JvmStatic
        private fun onUpClick(view: View) {
            //上升
            COMHelper.testLift(200, 1)
        }

        @JvmStatic
        private fun onDownClick(view: View) {
            //下降
            COMHelper.testLift(200, 0)
        }

        @JvmStatic
        private fun onStopClick(view: View) {
            //停止
            COMHelper.testLift(0, 0)
        }

        /**
         * If the text does not parse as an integer, including an empty field, the click returns
         * without sending any command.
         */
        @JvmStatic
        private fun onHighClick(avtivity: TestLiftAvtivity, view: View) {
            //输入高度
            val high = (avtivity.findViewCached(R.id.et_high) as EditText).text.toString().toIntOrNull() ?: return
            COMHelper.highCmd(high)
        }

        /**
         * Sends a single down command, while handler message 2 sends three.
         */
        @JvmStatic
        private fun onZeroClick(view: View) {
            //回零
            COMHelper.downCmd()
        }

        /**
         * All six fields are read before mLiftHigh is changed.
         */
        @JvmStatic
        private fun onSaveClick(avtivity: TestLiftAvtivity, view: View) {
            //保存
            val t1 = (avtivity.findViewCached(R.id.et_1) as EditText).text.toString()
            val t2 = (avtivity.findViewCached(R.id.et_2) as EditText).text.toString()
            val t3 = (avtivity.findViewCached(R.id.et_3) as EditText).text.toString()
            val t4 = (avtivity.findViewCached(R.id.et_4) as EditText).text.toString()
            val t5 = (avtivity.findViewCached(R.id.et_5) as EditText).text.toString()
            val t6 = (avtivity.findViewCached(R.id.et_6) as EditText).text.toString()
            // An empty field is saved as 0; any other text must parse as an integer or toInt
            // throws.
            avtivity.mLiftHigh.h1 = if (t1.isEmpty()) 0 else t1.toInt()
            avtivity.mLiftHigh.h2 = if (t2.isEmpty()) 0 else t2.toInt()
            avtivity.mLiftHigh.h3 = if (t3.isEmpty()) 0 else t3.toInt()
            avtivity.mLiftHigh.h4 = if (t4.isEmpty()) 0 else t4.toInt()
            avtivity.mLiftHigh.h5 = if (t5.isEmpty()) 0 else t5.toInt()
            avtivity.mLiftHigh.h6 = if (t6.isEmpty()) 0 else t6.toInt()
            // The toast below follows this call without checking any result.
            avtivity.getPresenter().saveLiftHigh(avtivity.mLiftHigh)
            ToastUtil.show("保存成功")
        }

        @JvmStatic
        private fun onItemClick(avtivity: TestLiftAvtivity, adapter: BaseQuickAdapter<*, *>, view: View?, i: Int) {
            // A tap is refused until message 2 clears the flag, 8 seconds after the previous
            // accepted tap.
            if (avtivity.busy) {
                ToastUtil.show("请稍后再试")
                return
            }
            val position = adapter.L(i) as Int
            // Ten positions share one height field, e.g. position 23 gives 23 / 10 + 1 = 3, so
            // et_3 is read; a line outside 1..6 leaves high at 0.
            var line = position / 10 + 1
            var high = 0
            when (line) {
                1 -> {
                    var high1 = (avtivity.findViewCached(R.id.et_1) as EditText).text.toString()
                    // An empty field gives 0. Non-numeric text makes toInt throw before busy is
                    // set, so a failed tap leaves busy false.
                    high = if (TextUtils.isEmpty(high1)) 0
                    else high1.toInt()
                }
                2 -> {
                    var high1 = (avtivity.findViewCached(R.id.et_2) as EditText).text.toString()
                    high = if (TextUtils.isEmpty(high1)) 0
                    else high1.toInt()
                }
                3 -> {
                    var high1 = (avtivity.findViewCached(R.id.et_3) as EditText).text.toString()
                    high = if (TextUtils.isEmpty(high1)) 0
                    else high1.toInt()
                }
                4 -> {
                    var high1 = (avtivity.findViewCached(R.id.et_4) as EditText).text.toString()
                    high = if (TextUtils.isEmpty(high1)) 0
                    else high1.toInt()
                }
                5 -> {
                    var high1 = (avtivity.findViewCached(R.id.et_5) as EditText).text.toString()
                    high = if (TextUtils.isEmpty(high1)) 0
                    else high1.toInt()
                }
                6 -> {
                    var high1 = (avtivity.findViewCached(R.id.et_6) as EditText).text.toString()
                    high = if (TextUtils.isEmpty(high1)) 0
                    else high1.toInt()
                }
            }
            //发送修改
            avtivity.busy = true
            // The same height command is sent three times in a row.
            COMHelper.highCmd(high)
            COMHelper.highCmd(high)
            COMHelper.highCmd(high)

            // Timeline after a tap: height commands now, channel opened at 5 s, busy cleared and
            // three down commands at 8 s.
            val msg = Message()
            msg.what = 1
            msg.obj = position
            // Both delays are measured from this tap, not from each other; msg.obj carries the
            // tapped position to message 1.
            avtivity.handler.sendMessageDelayed(msg, 5000)
            // Message 2 carries no payload; the handler reads only its what value.
            val msg1 = Message()
            msg1.what = 2
            avtivity.handler.sendMessageDelayed(msg1, 8000)
        }

    }

    /**
     * Each cast assumes the id names an EffectColorButton in the layout; a missing or different
     * view makes the cast throw. Handlers that need the fields or presenter are passed this
     * activity.
     */
    private fun bindButtons() {
        (findViewCached(R.id.btn_up) as EffectColorButton).setOnClickListener { onUpClick(it) }
        (findViewCached(R.id.btn_down) as EffectColorButton).setOnClickListener { onDownClick(it) }
        (findViewCached(R.id.btn_stop) as EffectColorButton).setOnClickListener { onStopClick(it) }
        (findViewCached(R.id.btn_high) as EffectColorButton).setOnClickListener { onHighClick(this, it) }
        (findViewCached(R.id.btn_zero) as EffectColorButton).setOnClickListener { onZeroClick(it) }
        (findViewCached(R.id.mBtnSave) as EffectColorButton).setOnClickListener { onSaveClick(this, it) }
    }

    /**
     * With six columns, each height field's ten positions span parts of two grid rows; for
     * example, positions 0 to 9 fill row one and four cells of row two.
     */
    private fun setupList() {
        (findViewCached(R.id.list_view) as RecyclerView).layoutManager = GridLayoutManager(this, 6)
        (findViewCached(R.id.list_view) as RecyclerView).g(GridSpaceItemDecoration(8, 6))
        adapter = LiftAdapter()
        (findViewCached(R.id.list_view) as RecyclerView).adapter = adapter
        // The lambda forwards its three arguments to onItemClick, together with this activity.
        adapter?.h0 { adapter: BaseQuickAdapter<*, *>, view: View?, i: Int ->
            onItemClick(this, adapter, view, i)
        }
        // The list passed here is the 60 positions from buildPositionList.
        adapter?.g0(buildPositionList())
    }
}
