/*
 * Shows the codes of one cabinet in a seven-column grid and sends a serial open command for a
 * tapped code, either as a channel or as a cell depending on channelMode. The presenter supplies
 * the codes for each cabinet and runs the batch test. For each code it tests, it calls openItem,
 * which sends the same open call and highlights that code. While presenter.isTesting() is true,
 * taps, the cabinet and type dialogs and a new batch are all refused with a toast. Touches reset
 * the presenter's idle timer, and its paused flag follows onPause and onResume.
 */
package vi.com.temon.ui.set

import android.app.AlertDialog
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import e5.BaseActivity
import g5.ChaTestView
import o5.ChaTestPresenter
import t5.ChaAdapter
import vi.com.temon.R
import vi.com.temon.helper.serial.COMHelper
import vi.com.temon.ui.view.ToolBarLayout
import vi.com.temon.ui.view.effect.EffectColorButton
import w5.DialogBuilderHolder
import w5.GridSpaceItemDecoration
import w5.ToastUtil

class ChaTestActivity :
	BaseActivity<ChaTestView, ChaTestPresenter>(),
	ChaTestView {
	
	// ========== 状态字段 ==========
	
	private var channelMode = 0
	private var adapter: ChaAdapter? = null
	/**
	 * 1-based cabinet number: picking dialog row 0 stores 1 and row 2 stores 3, and this number is
	 * what getItems and startTestAll receive.
	 */
	private var selectedCabinet = 1
	
	// ========== 常量 ==========
	
	private val cabinetNames = arrayOf("主柜", "副柜1", "副柜2", "副柜3", "副柜4", "副柜5", "副柜6")
	private val typeNames = arrayOf("货道", "格子机")
	// 布局资源 ID
	private val layoutId = 2131492894
	
	override fun getLayoutId() = layoutId
	
	// ========== 生命周期 ==========
	
	override fun initInjector() {
		injector.inject(this)
	}
	
	override fun initView() {
		bindClicks()
		findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = GridLayoutManager(this, 7)
		findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(GridSpaceItemDecoration(8, 7))
		adapter = ChaAdapter()
		findViewById<RecyclerView>(R.id.mRecyclerView).adapter = adapter
		// Taps are ignored while a batch runs, so a manual open is not sent in the middle of the
		// presenter's sequence.
		adapter?.setOnItemClickListener { quickAdapter, _, i ->
			if (presenter.isTesting()) {
				ToastUtil.d("正在测试全部货道，请稍后...")
				return@setOnItemClickListener
			}
			// Items are Int codes, and each goes to COMHelper as its decimal string, so 12 becomes
			// "12".
			val code = quickAdapter.getItem(i) as Int
			when (channelMode) {
				0 -> {
					COMHelper.openChannel("$code", 0)
				}
				
				else -> {
					COMHelper.openCell("$code")
				}
			}
		}
		// The grid is filled for cabinet 1 before play() starts the presenter.
		adapter?.setNewData(presenter.getItems(selectedCabinet))
		presenter.play()
	}
	
	private fun bindClicks() {
		findViewById<TextView>(R.id.mBtnGui).setOnClickListener { showCabinetDialog() }
		findViewById<TextView>(R.id.mBtnType).setOnClickListener { showTypeDialog() }
		findViewById<EffectColorButton>(R.id.mBtnAll).setOnClickListener { confirmTestAll() }
		findViewById<EffectColorButton>(R.id.mBtnOpenLock).setOnClickListener { onOpenLockClick() }
	}
	
	// ========== 对话框 ==========
	
	private fun showCabinetDialog() {
		if (presenter.isTesting()) {
			ToastUtil.d("正在测试全部货道，请稍后...")
			return
		}
		AlertDialog.Builder(mContext)
			.setTitle("选择柜子")
			.setItems(cabinetNames) { _, i -> onCabinetSelected(i) }
			.show()
	}
	
	private fun onCabinetSelected(i: Int) {
		findViewById<TextView>(R.id.mBtnGui).text = cabinetNames[i]
		selectedCabinet = i + 1
		adapter?.setNewData(presenter.getItems(selectedCabinet))
	}
	
	private fun showTypeDialog() {
		if (presenter.isTesting()) {
			ToastUtil.d("正在测试全部货道，请稍后...")
			return
		}
		AlertDialog.Builder(mContext)
			.setTitle("货道类型切换")
			.setItems(typeNames) { _, x -> onTypeSelected(x) }
			.show()
	}
	
	private fun onTypeSelected(x: Int) {
		findViewById<TextView>(R.id.mBtnType).text = typeNames[x]
		// Stores the row index itself, so 0 selects openChannel and 1, like any non-zero value,
		// selects openCell, both in the click listener and in openItem.
		channelMode = x
	}
	
	private fun confirmTestAll() {
		if (presenter.isTesting()) {
			ToastUtil.d("正在测试全部货道，请稍后...")
			return
		}
		DialogBuilderHolder.DialogBuilder()
			.setMessage("是否测试全部货道？")
			.setTitle("操作提示")
			.setPositive("确定") { _, _ -> presenter.startTestAll(presenter.getItems(selectedCabinet), channelMode) }
			.setNegative("取消", null)
			.show(supportFragmentManager)
	}
	
	private fun onOpenLockClick() {
		COMHelper.openDeviceDoor()
	}
	
	// ========== View 接口 ==========
	
	override fun openItem(cha: Int) {
		when (channelMode) {
			0 -> COMHelper.openChannel("$cha", 0)
			else -> COMHelper.openCell("$cha")
		}
		// Moves the highlight to the tested code; if the code is not in the shown list, or the
		// adapter is null, -1 is passed.
		adapter?.setSelectedPosition(adapter?.data?.indexOf(cha) ?: -1)
	}
	
	override fun onClose() {
		super.onClose()
		finish()
	}
	
	override fun onEmpty() {
	}
	
	override fun onSubtitleChanged(sub: String?) {
		super.onSubtitleChanged(sub)
		findViewById<ToolBarLayout>(R.id.mToolBar).setSubtitle(sub ?: "")
	}
	
	override fun onMessage(data: String) {
	}
	
	// ========== 空闲检测 ==========
	
	override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
		// Every touch on the screen, whether a view handles it or not, resets the idle timer
		// before normal dispatch.
		presenter.resetIdleTimer(0)
		return super.dispatchTouchEvent(ev)
	}
	
	override fun onPause() {
		super.onPause()
		presenter.setPaused(true)
	}
	
	override fun onResume() {
		super.onResume()
		presenter.setPaused(false)
	}
}
