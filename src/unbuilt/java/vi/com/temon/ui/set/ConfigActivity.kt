/*
 * Edits two configuration beans in two modes: a chooser layout (mLayoutSet) and an editor
 * (mScrollView, plus a second title and the save button). The Default and Self buttons each create
 * a fresh ConfigShowBean and ConfigInfoBean, sync the toggle views through refreshSwitches and
 * switch to the editor; Default also turns both QR payment flags on. Each toggle handler flips one
 * flag in mConfigShowBean and repaints its view with setSwitchState. Save hands both beans to the
 * presenter, applies them and restarts at LaunchActivity, while back leaves the editor first and
 * closes the screen only from the chooser.
 */
package vi.com.temon.ui.set

import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import e5.BaseActivity
import g5.LiftView
import l5.ScreenUtils
import l5.TouchUtil
import o5.LiftPresenter
import vi.com.temon.R
import vi.com.temon.model.bean.ConfigInfoBean
import vi.com.temon.model.bean.ConfigShowBean
import vi.com.temon.ui.main.LaunchActivity
import vi.com.temon.ui.view.effect.EffectColorButton
import w5.DialogBuilderHolder
import w5.ToastUtil

class ConfigActivity :
	BaseActivity<LiftView, LiftPresenter>(),
	LiftView {
	
	// ========== 配置状态 ==========
	
	private lateinit var mConfigShowBean: ConfigShowBean
	/**
	 * Both beans are lateinit and are assigned only in onDefaultClick and onSelfClick, so any
	 * handler that reads mConfigShowBean needs one of those to have run first.
	 */
	private lateinit var mConfigInfoBean: ConfigInfoBean
	
	// ========== 工具字段 ==========
	
	private var imm: InputMethodManager? = null
	// 布局资源 ID
	private val layoutId = 2131492895
	
	override fun getLayoutId() = layoutId
	
	// ========== 生命周期 ==========
	
	override fun initInjector() {
		injector.inject(this)
	}
	
	/**
	 * imm is assigned first because dispatchTouchEvent uses it with !!; the screen then starts in
	 * chooser mode with the save button hidden.
	 */
	override fun initView() {
		imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
		bindButtonListeners()
		bindTabListeners()
		findViewById<LinearLayout>(R.id.mLayoutSet).visibility = View.VISIBLE
		findViewById<ScrollView>(R.id.mScrollView).visibility = View.GONE
		findViewById<TextView>(R.id.mTvTitle2).visibility = View.GONE
		findViewById<TextView>(R.id.mTvUISet).visibility = View.GONE
		findViewById<EffectColorButton>(R.id.mBtnSave).visibility = View.GONE
	}
	
	// ========== 按钮监听绑定 ==========
	
	fun bindButtonListeners() {
		findViewById<ImageView>(R.id.mIvBack).setOnClickListener { onBackClick(it) }
		findViewById<EffectColorButton>(R.id.mBtnSave).setOnClickListener { onSaveClick(it) }
		findViewById<EffectColorButton>(R.id.mBtnDefault).setOnClickListener { onDefaultClick(it) }
		findViewById<EffectColorButton>(R.id.mBtnSelf).setOnClickListener { onSelfClick(it) }
	}
	
	// ========== Tab页事件 ==========
	
	fun bindTabListeners() {
		findViewById<TextView>(R.id.mTvProduct).setOnClickListener { onProductClick(it) }
		findViewById<TextView>(R.id.mTvChannel).setOnClickListener { onChannelClick(it) }
		findViewById<TextView>(R.id.mTvAliPay).setOnClickListener { onAliPayClick(it) }
		findViewById<TextView>(R.id.mTvWeChat).setOnClickListener { onWeChatClick(it) }
		findViewById<TextView>(R.id.mTvMerge).setOnClickListener { onMergeClick(it) }
		findViewById<TextView>(R.id.mTvWXFace).setOnClickListener { onWXFaceClick(it) }
	}
	
	/**
	 * Product and channel tabs are exclusive: selecting one repaints the other as unselected, and
	 * neither touches the beans.
	 */
	private fun onProductClick(view: View?) {
		// 选中商品项，取消货道项
		val product = findViewById<TextView>(R.id.mTvProduct)
		setTabSelected(product, true)
		val channel = findViewById<TextView>(R.id.mTvChannel)
		setTabSelected(channel, false)
	}
	
	private fun onChannelClick(view: View?) {
		// 选中货道项，取消商品项
		val product = findViewById<TextView>(R.id.mTvProduct)
		setTabSelected(product, false)
		val channel = findViewById<TextView>(R.id.mTvChannel)
		setTabSelected(channel, true)
	}
	
	private fun onAliPayClick(view: View?) {
		val tvAliPay = findViewById<TextView>(R.id.mTvAliPay)
		// The bean flag, not the view, decides the new state: a true flag is set to false and the
		// view gets the off drawable. The WeChat, merge and face toggles follow the same pattern.
		if (mConfigShowBean.showQRAli) {
			// 当前已开启，关闭
			setSwitchState(tvAliPay, false)
			mConfigShowBean.showQRAli = false
		} else {
			// 当前已关闭，开启
			setSwitchState(tvAliPay, true)
			mConfigShowBean.showQRAli = true
		}
	}
	
	private fun onWeChatClick(view: View?) {
		val tvWeChat = findViewById<TextView>(R.id.mTvWeChat)
		if (mConfigShowBean.showQRWC) {
			setSwitchState(tvWeChat, false)
			mConfigShowBean.showQRWC = false
		} else {
			setSwitchState(tvWeChat, true)
			mConfigShowBean.showQRWC = true
		}
	}
	
	private fun onMergeClick(view: View?) {
		val tvMerge = findViewById<TextView>(R.id.mTvMerge)
		if (mConfigShowBean.mergeQR) {
			setSwitchState(tvMerge, false)
			mConfigShowBean.mergeQR = false
		} else {
			setSwitchState(tvMerge, true)
			mConfigShowBean.mergeQR = true
		}
	}
	
	private fun onWXFaceClick(view: View?) {
		// On an unsupported device the dialog shows Build.SERIAL and returns before the flag or
		// view changes, so useWXFace stays as it was.
		if (!ScreenUtils.isSupportedDevice()) {
			DialogBuilderHolder.DialogBuilder()
				.setTitle("开启失败")
				.setMessage("该设备号码(${Build.SERIAL})不符合规范，无法开启微信人脸支付功能。")
				.setPositive("我知道了", null)
				.show(supportFragmentManager)
			return
		}
		val tvWXFace = findViewById<TextView>(R.id.mTvWXFace)
		if (mConfigShowBean.useWXFace) {
			setSwitchState(tvWXFace, false)
			mConfigShowBean.useWXFace = false
		} else {
			setSwitchState(tvWXFace, true)
			mConfigShowBean.useWXFace = true
		}
	}
	
	private fun onBackClick(view: View?) {
		val scrollView = findViewById<ScrollView>(R.id.mScrollView)
		// Editor mode is detected from mScrollView's visibility, and back undoes what
		// onDefaultClick and onSelfClick show; the beans are kept as edited.
		if (scrollView.visibility == View.VISIBLE) {
			// 当前是编辑模式，切换回设置模式
			scrollView.visibility = View.GONE
			findViewById<TextView>(R.id.mTvTitle2).visibility = View.GONE
			findViewById<LinearLayout>(R.id.mLayoutSet).visibility = View.VISIBLE
			findViewById<EffectColorButton>(R.id.mBtnSave).visibility = View.GONE
		} else {
			finish()
		}
	}
	
	private fun onSaveClick(view: View?) {
		// uiStyle must be non-empty, or nothing is saved. Show config is saved before info config,
		// then applyConfig runs, and this screen finishes after LaunchActivity is started.
		if (TextUtils.isEmpty(mConfigShowBean.uiStyle)) {
			ToastUtil.d("请选择界面样式")
			return
		}
		presenter.saveShowConfig(mConfigShowBean)
		presenter.saveInfoConfig(mConfigInfoBean)
		presenter.applyConfig()
		startActivity(Intent(this, LaunchActivity::class.java))
		finish()
	}
	
	private fun onDefaultClick(view: View?) {
		mConfigShowBean = ConfigShowBean()
		// Default differs from Self only in these two QR flags being set to true; everything else
		// keeps ConfigShowBean's own defaults.
		mConfigShowBean.showQRAli = true
		mConfigShowBean.showQRWC = true
		mConfigInfoBean = ConfigInfoBean()
		refreshSwitches()
		findViewById<ScrollView>(R.id.mScrollView).visibility = View.VISIBLE
		findViewById<TextView>(R.id.mTvTitle2).visibility = View.VISIBLE
		findViewById<LinearLayout>(R.id.mLayoutSet).visibility = View.GONE
		findViewById<EffectColorButton>(R.id.mBtnSave).visibility = View.VISIBLE
	}
	
	private fun onSelfClick(view: View?) {
		mConfigShowBean = ConfigShowBean()
		mConfigInfoBean = ConfigInfoBean()
		// refreshSwitches runs after the beans are replaced, so the four toggle views show the new
		// values rather than those of an earlier edit.
		refreshSwitches()
		findViewById<ScrollView>(R.id.mScrollView).visibility = View.VISIBLE
		findViewById<TextView>(R.id.mTvTitle2).visibility = View.VISIBLE
		findViewById<LinearLayout>(R.id.mLayoutSet).visibility = View.GONE
		findViewById<EffectColorButton>(R.id.mBtnSave).visibility = View.VISIBLE
	}
	
	// ========== UI 辅助 ==========
	
	private fun setTabSelected(tv: TextView, selected: Boolean) {
		// Selected and unselected tabs differ in left icon and text colour, using the same colour
		// pair as setSwitchState.
		tv.setCompoundDrawablesWithIntrinsicBounds(
			if (selected) 2131558409 else 2131558411, 0, 0, 0
		)
		tv.setTextColor(resources.getColor(if (selected) 2131099678 else 2131099694))
	}
	
	private fun setSwitchState(tv: TextView, on: Boolean) {
		tv.setCompoundDrawablesWithIntrinsicBounds(
			if (on) 2131558410 else 2131558412, 0, 0, 0
		)
		tv.setTextColor(resources.getColor(if (on) 2131099678 else 2131099694))
	}
	
	override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
		// On ACTION_DOWN inside the back icon, the keyboard is hidden when a view has focus and
		// the window's soft input mode differs from SOFT_INPUT_STATE_HIDDEN. The event is still
		// dispatched normally, so the back click then runs.
		if (ev.action == MotionEvent.ACTION_DOWN) {
			val backView = findViewById<ImageView>(R.id.mIvBack)
			if (TouchUtil.isTouchInside(backView, ev)) {
				val softInputMode = window.attributes.softInputMode
				if (softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
					&& currentFocus != null
				) {
					imm!!.hideSoftInputFromWindow(
						currentFocus!!.windowToken,
						InputMethodManager.HIDE_NOT_ALWAYS
					)
				}
			}
		}
		return super.dispatchTouchEvent(ev)
	}
	
	/**
	 * Syncs only the four payment toggles with mConfigShowBean; the product and channel tabs are
	 * left as drawn.
	 */
	fun refreshSwitches() {
		val aliPay = findViewById<TextView>(R.id.mTvAliPay)
		setSwitchState(aliPay, mConfigShowBean.showQRAli)
		val weChat = findViewById<TextView>(R.id.mTvWeChat)
		setSwitchState(weChat, mConfigShowBean.showQRWC)
		val merge = findViewById<TextView>(R.id.mTvMerge)
		setSwitchState(merge, mConfigShowBean.mergeQR)
		val wxFace = findViewById<TextView>(R.id.mTvWXFace)
		setSwitchState(wxFace, mConfigShowBean.useWXFace)
	}
}
