/*
 * Shows one row per OutExt entry and lets the user change a row's chType, dcLock or lightType by
 * picking from a string-array dialog. The rows come from presenter.config's outExt list. If that
 * list is missing or empty, a generated default of nine entries is used instead. After each pick
 * the row is redrawn, and the whole adapter list is wrapped in a fresh ConfigOutExt and passed to
 * presenter.saveConfig. onPause and onResume flip presenter.paused so the presenter can tell
 * whether this screen is in the foreground.
 */
package vi.com.temon.ui.set

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseActivity
import contract.TempSetView
import kotlinx.android.synthetic.main.activity_ext.*
import presentation.TempSetPresenter
import adapters.OutExtAdapter
import vi.com.temon.R
import vi.com.temon.model.bean.ConfigOutExt
import vi.com.temon.model.bean.OutExt
import widget.DialogBuilderHolder
import widget.ListDividerDecoration

class OutExtActivity : BaseActivity<TempSetView, TempSetPresenter>(), TempSetView {

    /**
     * Each array is loaded lazily when its dialog first opens. The position picked in it is stored
     * as the field value, so the order of the resource entries fixes what each stored number
     * means.
     */
    private val chTypeArray: Array<String> by lazy { resources.getStringArray(R.array.array_ext_ch_type) }
    private val lightTypeArray: Array<String> by lazy { resources.getStringArray(R.array.array_ext_l_type) }
    private val dcLockerArray: Array<String> by lazy { resources.getStringArray(R.array.array_ext_lock_type) }
    private var adapter: OutExtAdapter? = null
    private var inputMethodManager: InputMethodManager? = null

    override fun onCloseRequested() {
        super.onCloseRequested()
        finish()
    }

    override fun getLayoutId(): Int = R.layout.activity_ext

    override fun initView() {
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        initPlaceholder()

        presenter.saveConfigWhenDestroy()
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        val decoration = ListDividerDecoration(resources.getColor(R.color.color_divider), 2, 0, 0)
        mRecyclerView.addItemDecoration(decoration)
        adapter = OutExtAdapter()
        mRecyclerView.adapter = adapter
        adapter?.h0 { _, view, i ->
            val boxItem = adapter?.data?.get(i)

            // Only the three known view ids produce a builder. Any other view yields null, so the
            // safe call below shows nothing.
            val builder = when (view.id) {
                R.id.mTvExtIsChy -> {
                    DialogBuilderHolder.DialogBuilder()
                            .title("货道类型修改")
                            .list(chTypeArray) { _, which ->
                                boxItem?.chType = which
                                adapter?.notifyItemChanged(i)
                                // Every save sends the full current list rather than only the
                                // changed row. boxItem was taken from adapter.data, so the edit is
                                // already in that list.
                                val boxConfig = ConfigOutExt()
                                boxConfig.outExt = adapter?.data
                                presenter.saveConfig(boxConfig)
                            }
                }
                R.id.mTvExtDCLocker -> {
                    DialogBuilderHolder.DialogBuilder()
                            .title("电磁锁修改")
                            .list(dcLockerArray) { _, which ->
                                boxItem?.dcLock = which
                                adapter?.notifyItemChanged(i)
                                val boxConfig = ConfigOutExt()
                                boxConfig.outExt = adapter?.data
                                presenter.saveConfig(boxConfig)
                            }
                }
                R.id.mTvExtLightType -> {
                    DialogBuilderHolder.DialogBuilder()
                            .title("光幕类型修改")
                            .list(lightTypeArray) { _, which ->
                                boxItem?.lightType = which
                                adapter?.notifyItemChanged(i)
                                val boxConfig = ConfigOutExt()
                                boxConfig.outExt = adapter?.data
                                presenter.saveConfig(boxConfig)
                            }
                }
                else -> null
            }
            builder?.show(supportFragmentManager)
        }


        val boxConfig = presenter.config
        var list: List<OutExt>? = boxConfig?.outExt
        // Covers a null config, a null outExt and an empty list alike. The default list is not
        // saved here; it only reaches saveConfig once the user makes an edit.
        if (list == null || list.isEmpty()) {
            list = createDefaultList()
        }
        adapter?.g0(list)

    }

    private fun createDefaultList(): ArrayList<OutExt> {
        val arrayList = ArrayList<OutExt>()
        // The range 1 until 10 gives indexes 1 to 9, so nine entries. Index 1 gets the fixed first
        // name, and the others are named with their index appended, e.g. 副机2 through 副机9. dcLock
        // is not set, so it keeps whatever default OutExt gives it.
        for (index in 1 until 10) {
            val name = if (index == 1) "主机器" else "副机$index"
            val ext = OutExt()
            ext.index = index
            ext.name = name
            ext.chType = 0
            ext.lightType = 0
            arrayList.add(ext)
        }
        return arrayList
    }

    private fun initPlaceholder() {

    }


    override fun initInjector() {
        injector.inject(this)
    }

    override fun onSubtitleChanged(subtitle: String?) {
        super.onSubtitleChanged(subtitle)
        mToolBar.subtitle = subtitle ?: ""
    }

    override fun onPause() {
        super.onPause()
        presenter.paused = true
    }

    override fun onResume() {
        super.onResume()
        presenter.paused = false
    }
}
