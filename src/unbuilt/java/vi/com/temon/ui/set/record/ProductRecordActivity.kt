/*
 * Shows a list of product dispensing records that the user narrows with four filters, each chosen
 * from a dialog: date, spring result, report result and light. Each selection stores a filter
 * value, relabels its button with the chosen option and calls loadRecords. loadRecords always
 * sends all four stored filters to the presenter together, so the filters combine rather than
 * replace each other. Clearing goes through a confirmation dialog before the presenter deletes the
 * records and the list is reloaded. Taps on two icons inside a row open fixed explanation dialogs
 * built from string resources.
 */
package vi.com.temon.ui.set.record

import adapter.ProductAdapter
import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import android.app.DatePickerDialog
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import contract.AdManager
import kotlinx.android.synthetic.main.activity_product_record.*
import presenter.RecordPresenter
import vi.com.temon.R
import widget.DialogBuilderHolder.DialogBuilder
import widget.ToastUtil

class ProductRecordActivity : BaseActivity<AdManager, RecordPresenter>(), AdManager {

    override fun getLayoutId(): Int = R.layout.activity_product_record

    override fun initViews() {
        bindClickListeners()
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        productAdapter = ProductAdapter()
        mRecyclerView.adapter = productAdapter
        productAdapter?.h0 { adapter, view, position ->
            onItemChildClick(adapter, view, position)
        }
        // The first load runs only after productAdapter is assigned, because loadRecords reaches
        // the adapter through a safe call and would skip the update while it is still null.
        loadRecords()
    }

    override fun bindPresenter() {
        getActivityComponent().inject(this)
    }

    override fun showHint(hint: String) {
        mTvHint.text = hint
    }

    private var productAdapter: ProductAdapter? = null

    /**
     * Holds the last date picked and seeds the next DatePickerDialog, so the picker reopens on the
     * previous choice; month uses the picker's zero-based convention.
     */
    private var year = 2019
    private var month = 1
    private var day = 1
    /**
     * The order of each options array matters, because the selection handlers map the tapped index
     * to a filter code and reuse that index for the button label.
     */
    private val dateOptions = arrayOf<CharSequence>("全部", "选择时间")
    private val springOptions = arrayOf<CharSequence>("全部", "出货成功", "出货失败")
    private val reportOptions = arrayOf<CharSequence>("全部", "上报成功", "上报失败", "未知")
    private val lightOptions = arrayOf<CharSequence>("全部", "有光幕", "无光幕")

    // Filters passed to the presenter; -1 means "all"
    private var date = ""
    /**
     * The codes differ per filter, and each handler maps option indexes to them; for example,
     * report index 3 becomes 0, not 3.
     */
    private var springResult = -1
    private var reportResult = -1
    private var lightResult = -1

    private fun bindClickListeners() {
        mIvBack.setOnClickListener { handleBack(it) }
        mTvClear.setOnClickListener { confirmClear(it) }
        mBtnDate.setOnClickListener { showDateDialog(it) }
        mBtnSpring.setOnClickListener { showSpringDialog(it) }
        mBtnReport.setOnClickListener { showReportDialog(it) }
        mBtnLight.setOnClickListener { showLightDialog(it) }
    }

    private fun handleBack(view: View) { finish() }

    private fun showLightDialog(view: View) {
        AlertDialog.Builder(this).setTitle("光幕筛选").setItems(lightOptions) { dialog, which -> onLightSelected(dialog, which) }.show()
    }

    private fun onLightSelected(di: DialogInterface, index: Int) {
        // Light option index 1 sends 1, index 2 sends 0, and index 0 or any other index sends -1.
        lightResult = when (index) {
            1 -> 1
            2 -> 0
            else -> -1
        }
        // The button shows the chosen option, including index 0, so the current filter stays
        // visible.
        mBtnLight.text = lightOptions[index]
        loadRecords()
    }

    private fun confirmClear(view: View) {
        // The block runs only on the positive button; the negative button has a null listener and
        // just dismisses the dialog.
        DialogBuilder().setMessage("是否删除所有出货日志？").setTitle("操作提示").setPositiveButton("确定") { _, _ ->
            getPresenter().clearProductRecords()
            ToastUtil.show("操作成功")
            // The list is reloaded after clearing so it reflects the emptied store under the
            // current filters.
            loadRecords()
        }.setNegativeButton("取消", null).show(supportFragmentManager)
    }

    private val dateSetListener = DatePickerDialog.OnDateSetListener { view, y, m, d -> onDateSet(view, y, m, d) }

    private fun showDateDialog(view: View) {
        AlertDialog.Builder(this).setTitle("选择日期").setItems(dateOptions) { dialog, which -> onDateOptionSelected(dialog, which) }.show()
    }

    private fun onDateOptionSelected(di: DialogInterface, index: Int) {
        // Index 0 drops the date filter and reloads at once; index 1 only opens the picker, and
        // the reload waits for onDateSet.
        if (index == 0) {
            date = ""
            mBtnDate.text = dateOptions[index]
            loadRecords()
        } else {
            DatePickerDialog(this, dateSetListener, year, month, day).show()
        }
    }

    private fun showSpringDialog(view: View) {
        AlertDialog.Builder(this).setTitle("出货结果").setItems(springOptions) { dialog, which -> onSpringSelected(dialog, which) }.show()
    }

    private fun onSpringSelected(di: DialogInterface, index: Int) {
        // The spring codes are not in index order: index 1 sends 0 and index 2 sends 1.
        springResult = when (index) {
            1 -> 0
            2 -> 1
            else -> -1
        }
        mBtnSpring.text = springOptions[index]
        loadRecords()
    }

    private fun showReportDialog(view: View) {
        AlertDialog.Builder(this).setTitle("服务器上报结果").setItems(reportOptions) { dialog, which -> onReportSelected(dialog, which) }.show()
    }

    private fun onReportSelected(di: DialogInterface, index: Int) {
        // Report index 1 sends 1, index 2 sends 2, index 3 sends 0, and anything else sends -1.
        reportResult = when (index) {
            1 -> 1
            2 -> 2
            3 -> 0
            else -> -1
        }
        mBtnReport.text = reportOptions[index]
        loadRecords()
    }

    private fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Clicks on any other child view in a row fall through the when with no action.
        when (view.id) {
            R.id.mIvError -> {
                DialogBuilder().setTitle("报错码表").setMessage(resources.getString(R.string.text_spring_error)).setPositiveButton("我知道了", null).show(supportFragmentManager)
            }
            R.id.mIvInfo -> {
                DialogBuilder().setTitle("详细说明").setMessage(resources.getString(R.string.text_spring_detail)).setPositiveButton("我知道了", null).show(supportFragmentManager)
            }
        }
    }

    private fun onDateSet(view: DatePicker?, y: Int, m: Int, d: Int) {
        year = y
        month = m
        day = d
        // Builds yyyy/MM/dd with zero padding
        val dateBuilder = if (m + 1 < 10) {
            if (d >= 10) StringBuffer().apply { append(year); append("/"); append("0"); append(month + 1); append("/") }
            else StringBuffer().apply { append(year); append("/"); append("0"); append(month + 1); append("/"); append("0") }
        } else {
            if (d >= 10) StringBuffer().apply { append(year); append("/"); append(month + 1); append("/") }
            else StringBuffer().apply { append(year); append("/"); append(month + 1); append("/"); append("0") }
        }
        // The day goes last, after the optional "0". For example, y=2020, m=10, d=3 gives m+1=11,
        // so no month padding, while d<10 adds "0", producing "2020/11/03".
        dateBuilder.append(day)
        mBtnDate.text = dateBuilder.toString()
        // The product date filter keeps the full slash-separated string, including the year.
        date = dateBuilder.toString()
        loadRecords()
    }

    private fun loadRecords() {
        val beans = getPresenter().queryProductRecords(date, springResult, reportResult, lightResult)
        Log.e("Vi", "ProductRecordBean = $beans")
        // The presenter result is passed to the adapter through a safe call, which does nothing if
        // productAdapter is null.
        productAdapter?.g0(beans)
    }
}
