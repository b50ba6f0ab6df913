/*
 * Lists log records filtered by a date string and a keyword, and shows the database file size in a
 * tips line. searchTime and searchKey are shared state: the date picker sets the first, the search
 * button the second, and each change calls updateList, which asks the presenter for matching
 * records and hands them to the adapter. A confirm dialog on the toolbar subtitle removes all logs
 * through the presenter, reloads the list and then replaces the tips text with the file size.
 * initEventAndData has to create the adapter before its own updateList call, since updateList does
 * nothing while mAdapter is null.
 */
package com.syravio.temon_set.ui.activity

import android.app.DatePickerDialog
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.util.DateUtil
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.model.db.AppDatabase
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.ui.adapter.LogRecordAdapter
import java.io.File
import org.koin.core.component.inject
import com.syravio.temon_set.contract.RecordContract
import com.syravio.temon_set.databinding.LogRecordBinding
import unnamed.LogRecordPresenter

@Route(path = "/temon_set/log_record")
class LogRecordActivity : BaseActivity<RecordContract.View, LogRecordPresenter, LogRecordBinding>(), RecordContract.View {

    override val presenter: LogRecordPresenter by inject()

    private var mAdapter: LogRecordAdapter? = null

    /**
     * Initial values for the date picker, replaced only by onDateSetListener; the month is
     * zero-based, as DatePickerDialog reports it.
     */
    private var mYear = 2025
    private var mMonth = 1
    private var mDay = 1
    /**
     * Set to the current date in initEventAndData, so the first search already filters by a date.
     */
    private var searchTime = ""
    private var searchKey = ""

    private fun initClick() {
        binding.mToolBar.setSubtitleClickListener {
            VioDialog.Builder()
                .setMessage("是否删除所有日志？")
                .setTitle("操作提示")
                .setPositiveButton("确定") { dialog, which ->
                    mPresenter.removeAllLog()
                    ToastUtil.shortShow(this, "操作成功")
                    // 刷新列表
                    updateList()

                    // The returned Boolean is ignored; the size display that follows overwrites
                    // whatever updateLogPercent last put in mTvTips.
                    this.forceCloseAndCompact()
                    showRealmFileSizeBeforeAndAfterCompact()
                }
                .setNegativeButton("取消", null)
                .show(supportFragmentManager)
        }

        binding.mBtnSearch.setOnClickListener {
            // Surrounding whitespace is trimmed before the keyword is stored, so input made only
            // of spaces searches with an empty key.
            searchKey = binding.mEtInput.text.toString().trim()
            updateList()
        }

        binding.mTvTime.setOnClickListener {
            DatePickerDialog(
                this,
                onDateSetListener,
                mYear,
                mMonth,
                mDay
            ).show()
        }
    }

    override fun updateLogPercent(hint: String) {
        binding.mTvTips.text = hint
    }

    internal fun forceCloseAndCompact(): Boolean {
        // 直接返回成功
        return true
    }

    internal fun showRealmFileSizeBeforeAndAfterCompact() {
        try {
            // Room数据库使用SQLite，获取数据库文件路径
            val db = AppDatabase.getDatabase(this)
            // Opening the writable database yields the SQLite file path; any exception on the way
            // falls through to the catch and its fallback text.
            val dbPath = db.openHelper.writableDatabase.path
            val file = File(dbPath)

            if (file.exists()) {
                val size = file.length()
                // Integer division rounds down to whole kilobytes, for example 1536 bytes shows as
                // 1KB and 900 bytes as 0KB.
                binding.mTvTips.text = "Room database size: ${size / 1024}KB\n(SQLite 会自动优化)"
            } else {
                binding.mTvTips.text = "Room database size: 0KB"
            }
        } catch (e: Exception) {
            binding.mTvTips.text = "无法获取数据库大小"
        }
    }

    internal fun updateList() {
        // Both filters are always passed together, so a keyword search keeps the currently
        // selected date.
        val list = mPresenter.searchLogRecord(searchTime, searchKey)
        Log.e("Vi", "LogRecordBean = $list")
        // A safe call, so the list stays unchanged if the adapter has not been created yet.
        mAdapter?.setNewData(list)
    }

    private val onDateSetListener =
        DatePickerDialog.OnDateSetListener { _, year, month, day ->
            mYear = year
            // Storing the picked values means the next dialog opens on the last chosen date.
            mMonth = month
            mDay = day

            // 拼接 yyyy-MM-dd，月份从0开始，个位数补零
            val dataStr : String
            val dateStr = StringBuffer()
            // Month and day are each zero-padded to two digits. For example, month 2 and day 5
            // give "2025-03-05", and month 10 and day 12 give "2025-11-12". The day's padding is
            // appended here and the day itself after the branches.
            if(month + 1 < 10){
                if(day < 10){
                    dateStr.append(mYear).append("-").append("0").append(mMonth + 1).append("-").append("0")
                }else{
                    dateStr.append(mYear).append("-").append("0").append(mMonth + 1).append("-")
                }
            }else{
                if(day < 10){
                    dateStr.append(mYear).append("-").append(mMonth + 1).append("-").append("0")
                }else{
                    dateStr.append(mYear).append("-").append(mMonth + 1).append("-")
                }
            }
            // The day number goes in unpadded, after any "0" the branches above appended.
            dateStr.append(mDay)
            dataStr = dateStr.toString()
            binding.mTvTime.text = dataStr
            // The same string is shown in mTvTime and used as the date filter, so the label and
            // the search never disagree.
            searchTime = dataStr

            updateList()
        }

    private fun updateSize() {
        try {
            // Room数据库使用SQLite，获取数据库文件路径
            val db = AppDatabase.getDatabase(this)
            val dbPath = db.openHelper.writableDatabase.path
            val file = File(dbPath)

            if (file.exists()) {
                val size = file.length()
                // Same size check as showRealmFileSizeBeforeAndAfterCompact, but with a
                // differently worded result; it runs once at startup.
                binding.mTvTips.text = "Room database size: ${size / 1024} kb"
            } else {
                binding.mTvTips.text = "Room database size: 0 kb"
            }
        } catch (e: Exception) {
            binding.mTvTips.text = "无法获取数据库大小"
        }
    }

    override fun initEventAndData() {

        updateSize()
        // The date label and the filter start on the current date in DateUtil.FORMAT_DATE format.
        searchTime = DateUtil.getCurrentDate(DateUtil.FORMAT_DATE)

        binding.mTvTime.text = searchTime

        initClick()

        binding.mRecyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = LogRecordAdapter()
        binding.mRecyclerView.adapter = mAdapter
        mAdapter?.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                else -> {

                }
            }
        }

        // Runs after the adapter is attached, so the first result set is actually shown.
        updateList()
    }

    override fun getViewBinding(): LogRecordBinding {
        return LogRecordBinding.inflate(layoutInflater)
    }
}
