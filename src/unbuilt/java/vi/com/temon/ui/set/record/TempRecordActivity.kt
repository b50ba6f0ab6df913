/*
 * Lists temperature records filtered by a single date string in MMdd form, with an empty string
 * meaning all dates. initViews wires the buttons, creates the adapter and loads today's records,
 * then reads today's date to seed the date picker. Choosing the first date option clears the
 * filter, while a picked date is formatted and reduced to MMdd before reloading. Clearing asks for
 * confirmation, then deletes through the presenter and reloads.
 */
package vi.com.temon.ui.set.record

import adapter.TempAdapter
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.DatePicker
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseActivity
import contract.AdManager
import kotlinx.android.synthetic.main.activity_temp_record.*
import presenter.RecordPresenter
import util.DateUtils
import vi.com.temon.R
import widget.DialogBuilderHolder.DialogBuilder
import widget.ToastUtil

class TempRecordActivity : BaseActivity<AdManager, RecordPresenter>(), AdManager {

    override fun getLayoutId(): Int = R.layout.activity_temp_record

    override fun initViews() {
        bindClickListeners()
        // initRecycler must run before any other loadRecords call, because tempAdapter is lateinit
        // and reading it earlier throws UninitializedPropertyAccessException.
        initRecycler()
        // Runs after the first load; it only sets the picker's starting date and does not change
        // the filter.
        readCurrentDate()
        mTvHint.text = "提示：t1->温控探头1当前温度; H1->第1路上限设定温度; L1->第1路下限设定温度;"
    }

    override fun bindPresenter() {
        getActivityComponent().inject(this)
    }

    /**
     * Hints from the presenter are ignored; the hint text comes only from initViews.
     */
    override fun showHint(hint: String) {}

    private lateinit var tempAdapter: TempAdapter

    /**
     * These defaults are replaced by readCurrentDate during initViews.
     */
    private var year = 2019
    private var month = 0
    private var day = 0

    private var date = ""
    private val dateOptions = arrayOf<CharSequence>("全部时间", "选择时间")

    private fun bindClickListeners() {
        mIvBack.setOnClickListener { handleBack(it) }
        mTvClear.setOnClickListener { confirmClear(it) }
        mBtnDate.setOnClickListener { showDateDialog(it) }
    }

    private fun handleBack(view: View) {
        finish()
    }

    private fun confirmClear(view: View) {
        DialogBuilder().setMessage("是否删除所有温度日志？").setTitle("操作提示").setPositiveButton("确定") { _, _ ->
            getPresenter().clearTempRecords()
            loadRecords()
            ToastUtil.show("操作成功")
        }.setNegativeButton("取消", null).show(supportFragmentManager)
    }

    private val dateSetListener = DatePickerDialog.OnDateSetListener { view, y, m, d -> onDateSet(view, y, m, d) }

    private fun showDateDialog(view: View) {
        AlertDialog.Builder(this).setTitle("选择日期").setItems(dateOptions) { dialog, which -> onDateOptionSelected(dialog, which) }.show()
    }

    private fun onDateOptionSelected(di: DialogInterface?, index: Int) {
        if (index == 0) {
            date = ""
            mBtnDate.text = dateOptions[index]
            loadRecords()
        } else {
            // The picker opens on today's date, or on the last date picked once onDateSet has run.
            DatePickerDialog(this, dateSetListener, year, month, day).show()
        }
    }

    private fun readCurrentDate() {
        // This expects year at characters 0-3, month at 5-6 and day at 8-9; a shorter or
        // non-numeric string makes substring or toInt throw.
        val data = DateUtils.getCurrentDate()
        year = data.substring(0, 4).toInt()
        // The month is reduced by one because DatePickerDialog takes zero-based months.
        month = data.substring(5, 7).toInt() - 1
        day = data.substring(8, 10).toInt()
    }

    private fun onDateSet(view: DatePicker?, y: Int, m: Int, d: Int) {
        year = y
        month = m
        day = d
        // Builds yyyy-MM-dd with zero padding
        val dateBuilder = if (m + 1 < 10) {
            if (d >= 10) StringBuffer().apply { append(year); append("-"); append("0"); append(month + 1); append("-") }
            else StringBuffer().apply { append(year); append("-"); append("0"); append(month + 1); append("-"); append("0") }
        } else {
            if (d >= 10) StringBuffer().apply { append(year); append("-"); append(month + 1); append("-") }
            else StringBuffer().apply { append(year); append("-"); append(month + 1); append("-"); append("0") }
        }
        // For example, y=2021, m=2, d=5 builds "2021-03-05"; removing the dashes gives "20210305",
        // and substring(4) leaves "0305" as the filter.
        dateBuilder.append(day)
        mBtnDate.text = dateBuilder.toString()
        // Records are queried by MMdd
        date = dateBuilder.toString().replace("-", "").substring(4)
        loadRecords()
    }

    private fun initRecycler() {
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        tempAdapter = TempAdapter()
        mRecyclerView.adapter = tempAdapter
        // The first filter is today's date in the same MMdd form the picker produces, so the year
        // never takes part in the filter.
        date = DateUtils.formatDate("MMdd")
        loadRecords()
    }

    private fun loadRecords() {
        val data = getPresenter().queryTempRecords(date)
        tempAdapter.g0(data)
    }
}
