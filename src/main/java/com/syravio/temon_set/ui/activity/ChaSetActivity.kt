/*
 * Screen for editing each product's stock count before restocking, with a category list on the
 * left and a product list on the right. initEventAndData copies the presenter's products into
 * editable ProductEdit rows whose currentCount starts at margin, builds the category list from
 * them, then wires both lists and the buttons. The lists stay in step: scrolling the products
 * selects the first visible product's category, and tapping a category scrolls to that category's
 * first product. On confirm, every row whose count differs from margin becomes an UploadRestocking
 * record that goes to the presenter after a dialog. Touches reset the presenter's idle timer,
 * pause and resume toggle mPauseTime, and both the idle timeout and restockingDone close the
 * screen.
 */
package com.syravio.temon_set.ui.activity

import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.model.bean.ProductEdit
import com.syravio.temon_base.model.bean.ProductTier
import com.syravio.temon_base.model.bean.UploadRestocking
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import com.syravio.temon_set.ui.adapter.ChaSetAdapter
import com.syravio.temon_set.ui.adapter.TierAdapter
import org.koin.core.component.inject
import com.syravio.temon_set.databinding.ActivityChaSetBinding
import unnamed.ChaSetView
import unnamed.SettingsRepository
import unnamed.showToast

@Route(path = "/temon_set/set_channel")
class ChaSetActivity :
    BaseActivity<ChaSetView, SettingsRepository, ActivityChaSetBinding>(), ChaSetView {

    override val presenter: SettingsRepository by inject()

    private var mAdapter: ChaSetAdapter? = null                    // 商品列表适配器
    private var mTierAdapter: TierAdapter? = null                  // 分类列表适配器

    /**
     * The scroll listener indexes this list with adapter positions, so it relies on the adapter
     * showing these rows in the same order.
     */
    private val mProducts = ArrayList<ProductEdit>()                            // 总商品数据
    /**
     * Filled once in initLeftList, so an index here is also a position in the tier adapter.
     */
    private val mTiers = ArrayList<ProductTier>()                      // 左边分类拖动条数据

    private fun createCount(num: Int) = Array(num + 1) { index -> "$index" }

    private fun initContentList() {
        // 商品列表
        binding.rvContent.layoutManager = LinearLayoutManager(this)
        mAdapter = ChaSetAdapter()
        binding.rvContent.adapter = mAdapter
        // Rows are edited in place. Add and minus keep currentCount within 0..capacity, so with
        // capacity 5 and count 5 a tap on add does nothing.
        mAdapter?.setOnItemChildClickListener { _, view, position ->
            val item = mAdapter?.data?.get(position) ?: return@setOnItemChildClickListener
            when (view.id) {
                R.id.mBtnAdd -> {
                    if (item.currentCount >= item.capacity) return@setOnItemChildClickListener
                    item.currentCount = item.currentCount + 1
                }
                R.id.mBtnMin -> {
                    if (item.currentCount <= 0) return@setOnItemChildClickListener
                    item.currentCount = item.currentCount - 1
                }
                R.id.mBtnFull -> {
                    item.currentCount = item.capacity
                }
                else -> {
                    // Taps on any other child view leave the row unchanged and skip the redraw.
                    return@setOnItemChildClickListener
                }
            }
            // Redraws only the tapped row, so the list keeps its scroll position.
            mAdapter?.notifyItemChanged(position)
        }
        mAdapter?.setNewData(mProducts)
        // 滚动时同步左侧分类的选中项
        binding.rvContent.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // A value of -1 means no row is visible, for example when the list is empty.
                if (firstVisibleItemPosition == -1) return
                val firstVisiblePosition = mProducts[firstVisibleItemPosition]
                val currentKey = firstVisiblePosition.getTierKey()
                // If the visible product's tier key is 3 and the keys are [1, 3, 7], index 1 is
                // selected and scrolled into view. A key with no tier changes nothing.
                val matchedIndex = mTiers.indexOfFirst { it.key == currentKey }
                if (matchedIndex != -1) {
                    mTierAdapter?.setSelectedPosition(matchedIndex)
                    binding.rvTier.scrollToPosition(matchedIndex)
                }
            }
        })
    }

    /**
     * Must run after mProducts is filled. Products with no tier are dropped, and for a repeated
     * key only the first tier is kept. Keys B, A, B become A, B.
     */
    private fun initLeftList() {
        // 分类列表
        mTiers.addAll(mProducts.mapNotNull { product ->
            product.productTier()
        }.distinctBy {
            // 按分类的key去重
            it.key
        }.sortedBy { tier ->
            tier.key
        })
        binding.rvTier.layoutManager = LinearLayoutManager(this)
        mTierAdapter = TierAdapter()
        binding.rvTier.adapter = mTierAdapter
        mTierAdapter?.setNewData(mTiers)
        // 点击分类时滚动到该分类的第一个商品
        mTierAdapter?.setOnItemClickListener { _, _, position ->
            val targetCategoryKey = mTierAdapter?.data?.get(position)?.key
            Logger.e("Acme", "targetCategoryKey = > $targetCategoryKey")
            // This finds the first product carrying the key in list order. An offset of 0 puts
            // that product at the top of the list.
            val targetPosition = mProducts.indexOfFirst { it.getTierKey() == targetCategoryKey }
            Logger.e("Acme", "targetPosition = > $targetPosition")
            if (targetPosition != -1) {
                val layoutManager = binding.rvContent.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(targetPosition, 0)
            }
        }
    }

    private fun setClick() {
        // Sets every row to full capacity at once and redraws the whole list.
        binding.btnFull.setOnClickListener {
            mAdapter?.data?.forEach {
                it.currentCount = it.capacity
            }
            mAdapter?.notifyDataSetChanged()
        }
        // 确认弹框
        binding.btnConfirm.setOnClickListener {
            // Only rows whose count was changed are sent. The map then gives type 1 with the
            // surplus, or type 2 with the shortfall. For example, with margin 3, a count of 5
            // gives type 1 and num 2, and a count of 1 gives type 2 and num 2.
            val addSelfList = mAdapter?.data?.filter {
                it.currentCount != it.margin
            }?.map {
                var changeNum = 0
                val type = when {
                    it.currentCount > it.margin -> {
                        changeNum = it.currentCount - it.margin
                        1
                    }
                    it.currentCount < it.margin -> {
                        changeNum = it.margin - it.currentCount
                        2
                    }
                    else -> 0
                }
                UploadRestocking().apply {
                    this.ch = it.ch
                    // The uploaded margin is the new count, not the stock the screen started with.
                    this.margin = it.currentCount // 当前商品库存
                    this.type = type // 0不变 1增加 2减少
                    this.num = changeNum
                    this.productName = it.name
                }
            }

            // The list is null when there is no adapter and empty when nothing changed. In both
            // cases no request is made.
            if (addSelfList.isNullOrEmpty()) {
                showToast("库存无变动")
                return@setOnClickListener
            }
            // The restock is sent only from the positive button. Cancelling leaves the edits on
            // screen.
            VioDialog.Builder()
                .setTitle("操作提示")
                .setMessage("是否确认补货?")
                .setPositiveButton("确认补货") { _, _ ->
                    mPresenter.restock(addSelfList)
                }
                .setNegativeButton("取消", null)
                .show(supportFragmentManager)
        }
    }

    override fun showChanelTest(index: Int) {
    }

    override fun updateChanne() {
    }

    /**
     * Every touch counts as activity, so the idle timer restarts before the event reaches the
     * views.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        mPresenter.resetIdleTimer()
        return super.dispatchTouchEvent(ev)
    }

    override fun getViewBinding(): ActivityChaSetBinding =
        ActivityChaSetBinding.inflate(layoutInflater)

    /**
     * The products are copied before initLeftList because the tiers are derived from mProducts.
     * The timer is started last, once the UI is wired.
     */
    override fun initEventAndData() {
        mPresenter.products().forEach { product ->
            mProducts.add(ProductEdit().apply {
                this.name = product.name
                this.ch = product.ch
                this.pic = product.pic
                this.margin = product.margin
                // Starting each count at margin means untouched rows are filtered out when
                // confirming.
                this.currentCount = product.margin
                this.price = product.price
                this.capacity = product.capacity
                this.status = product.status
            })
        }
        initLeftList()
        initContentList()
        setClick()
        mPresenter.startTime()
    }

    override fun showSerialData(data: String) {}

    override fun showTime(serialData: String?) {
        super.showTime(serialData)
        // The subtitle shows the presenter's time string, or blank when it is null.
        binding.titleBar.setSubtitle(serialData ?: "")
    }

    override fun onPause() {
        super.onPause()
        // Marks the timer as paused while the screen is not in the foreground. onResume clears the
        // flag.
        mPresenter.mPauseTime = true
    }

    override fun onResume() {
        super.onResume()
        mPresenter.mPauseTime = false
    }

    override fun onTimeOver() {
        super.onTimeOver()
        // When the idle time runs out, the screen closes without sending any edits.
        finish()
    }

    override fun restockingDone() {
        // Closes the screen once the presenter reports that the restock has completed.
        finish()
    }
}
