/*
 * Edits the settings of each product channel. A RecyclerView shows the products the presenter
 * returns for the current type and tier. Tapping a row's stock, capacity or status cell opens a
 * picker. Each choice changes the Product in place, sends its channel settings through
 * QrDisplayer.display(AdConfigHolder.productConfig(...)) and hands the position and product back
 * to the adapter. Footer buttons fill every product or the current tier, and the tier picker
 * reloads the list. Each touch resets the presenter's touch state, pause and resume are passed on
 * to the presenter, and a timeout finishes the screen.
 */
package vi.com.temon.ui.set

import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import e5.BaseActivity
import g5.ChaSetView
import j5.QrDisplayer
import l5.AdConfigHolder
import o5.ChaSetPresenter
import t5.ProductAdapter2
import vi.com.temon.R
import vi.com.temon.model.bean.Product
import vi.com.temon.ui.view.ToolBarLayout
import vi.com.temon.ui.view.effect.EffectColorButton
import w5.DialogBuilderHolder.DialogBuilder

class ChaSetActivity : BaseActivity<ChaSetView, ChaSetPresenter>(), ChaSetView {
    override val layoutId: Int = 2131492893
    private var adapter: ProductAdapter2? = null

    /**
     * Stays 1 in this class; only tier changes.
     */
    private var type: Int = 1
    /**
     * Index into the layer_index array; index 0 also disables the fill-tier button.
     */
    private var tier: Int = 0

    override fun initData() {
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(this)
        adapter = ProductAdapter2()
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = adapter
        adapter?.h0 { quickAdapter, view, pos ->
            val product = quickAdapter.L(pos) as Product? ?: return@h0
            when (view.id) {
                R.id.mTvMargin -> {
                    showEditDialog(0, pos, product)
                }

                R.id.mTvCapacity -> {
                    showEditDialog(1, pos, product)
                }

                R.id.mTvStatus -> {
                    showStatusDialog(pos, product)
                }
            }
        }

        // The first load uses type 1 and tier 0.
        adapter?.g0(presenter.productsFor(type, tier))

        bindFooterButtons()

        // Started after the list is set up; its timeout ends the screen through onTimeout.
        presenter.startTimer()
    }

    override fun injectDependencies() {
        injector.injectChaSet(this)
    }

    private fun bindFooterButtons() {
        // Takes its products from presenter.allProducts(), so it covers every product, not only
        // the listed tier.
        findViewById<EffectColorButton>(R.id.mBtnFullAll).setOnClickListener {
            DialogBuilder()
                .title("操作提示")
                .message("是否补满全部商品?")
                .positive("确定") { _, _ ->
                    presenter.fillAll(presenter.allProducts())
                }
                .negative("取消", null)
                .show(supportFragmentManager)
        }

        findViewById<EffectColorButton>(R.id.mBtnFullTier).setOnClickListener {
            DialogBuilder()
                .title("操作提示")
                .message("是否补满第${tier}层全部商品?")
                .positive("确定") { _, _ ->
                    if (adapter != null)
                        // This path takes its products from the adapter, not from the presenter.
                        presenter.fillAll(adapter?.F())
                }
                .negative("取消", null)
                .show(supportFragmentManager)
        }

        findViewById<TextView>(R.id.mBtnTier).setOnClickListener {
            val strings: Array<String> = resources.getStringArray(R.array.layer_index)
            DialogBuilder()
                .title("货层编号")
                .items(strings) { _, index ->
                    tier = index
                    findViewById<TextView>(R.id.mBtnTier).text = strings[index]
                    // Index 0 disables fill-tier, so that button cannot act on index 0.
                    findViewById<EffectColorButton>(R.id.mBtnFullTier).isEnabled = index != 0
                    adapter?.g0(presenter.productsFor(type, tier))
                }
                .show(supportFragmentManager)
        }

    }

    private fun showStatusDialog(pos: Int, product: Product) {
        DialogBuilder()
            .title("修改货道状态")
            .items(arrayOf("禁用", "启用")) { _, index ->
                product.status = index
                QrDisplayer.display(
                    AdConfigHolder.productConfig(
                        product.ch,
                        product.margin,
                        product.capacity,
                        product.status
                    )
                )

                // Only a status change also sends configMessage(); the stock and capacity pickers
                // do not.
                QrDisplayer.display(AdConfigHolder.configMessage())
                adapter?.e0(pos, product)
            }
            .show(supportFragmentManager)
    }

    private fun buildNumberOptions(num: Int): Array<String> {
        // Builds the options 0 to num, both ends included: 3 gives "0","1","2","3", and 0 gives
        // only "0".
        return Array(num + 1) { i -> i.toString() }
    }

    private fun showEditDialog(
        type: Int,
        pos: Int,
        product: Product
    ) {
        val numbers =
            buildNumberOptions(if (type == 0) product.capacity else 20)
        var title = if (type == 0) "修改库存(货道" else "修改容量(货道"
        title += "${product.chName})"

        DialogBuilder()
            .title(title)
            .items(numbers) { _, which ->
                // 处理选择后的操作
                when (type) {
                    0 -> {
                        // Slot i holds i.toString(), so the chosen index is the chosen number
                        // itself.
                        product.margin = which
                    }

                    1 -> {
                        product.capacity = which
                    }
                }

                QrDisplayer.display(
                    AdConfigHolder.productConfig(
                        product.ch,
                        product.margin,
                        product.capacity,
                        product.status
                    )
                )
                adapter?.e0(pos, product)
            }
            .show(supportFragmentManager)
    }


    override fun refreshList() {
        // Reloads from the presenter for the current type and tier.
        adapter?.g0(presenter.productsFor(type, tier))
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Each touch calls setTouchState(0) before the normal dispatch.
        presenter.setTouchState(0)
        return super.dispatchTouchEvent(ev)
    }

    override fun onDataReceived(string: String) {
    }

    override fun onCountChanged(second: Int) {

    }

    override fun onTimeout() {
        super.onTimeout()
        finish()
    }

    override fun setSubtitle6(subtitle: String?) {
        super.setSubtitle6(subtitle)
        // A null subtitle shows as an empty string.
        findViewById<ToolBarLayout>(R.id.mToolBar).setSubtitle(subtitle ?: "")
    }

    override fun onPause() {
        super.onPause()
        // Tells the presenter it is paused; onResume clears this flag.
        presenter.setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        presenter.setPaused(false)
    }
}
