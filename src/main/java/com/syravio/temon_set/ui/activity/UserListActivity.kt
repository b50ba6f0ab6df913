/*
 * Lists stored users and lets the operator add, edit or delete them through dialogs: each change
 * goes to mPresenter, is logged over MqttManager, and then updateUser reloads the whole list into
 * the adapter. initEventAndData sets up the keyboard service, the add button, the adapter and the
 * countdown, and it must run before any touch arrives, since dispatchTouchEvent dereferences
 * inputKeyBoard with !!. Every touch resets the countdown. onPause and onResume set
 * mPresenter.mPauseTime. onTimeOver closes the screen.
 */
package com.syravio.temon_set.ui.activity

import android.content.Context
import android.text.TextUtils
import android.view.MotionEvent
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.facade.annotation.Route
import com.chad.library.adapter.base.BaseQuickAdapter
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.helper.util.AppUtil
import com.syravio.temon_base.helper.util.DateUtil
import com.syravio.temon_base.model.bean.UserBean
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import com.syravio.temon_set.ui.adapter.UserAdapter
import com.syravio.temon_set.ui.view.UserAddDialog
import org.koin.core.component.inject
import com.syravio.temon_set.databinding.ActivityUserListBinding
import unnamed.FeatureInteractor
import unnamed.FeatureView
import unnamed.showToast

@Route(path = "/temon_set/user")
class UserListActivity : BaseActivity<FeatureView, FeatureInteractor, ActivityUserListBinding>(), FeatureView {

	override val presenter: FeatureInteractor by inject()
	private var inputKeyBoard: InputMethodManager? = null
	private var mAdapter: UserAdapter? = null

	private fun initClick() {
		binding.mBtnAdd.setOnClickListener {
			showUserAdd()
		}
	}

	/**
	 * A null bean opens the dialog in add mode. A non-null bean is edited in place with only its
	 * name prefilled, and both modes save through addUser.
	 */
	private fun showUserAdd(bean: UserBean? = null) {
		val builder: UserAddDialog.Builder = UserAddDialog.Builder()
			.setTitle(if (bean == null) "用户添加" else "用户编辑")
			.setName(bean?.name)
			.setPositiveButton(
				"确定"
			) { _, pwd, nick ->
				// A new user needs a password; an edited one keeps the old password when it is left empty
				if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(nick) && bean == null) {
					showToast("请输入用户名或者密码")
				} else {
					if (bean == null) {
						// The dialog's second value becomes name and its third becomes pwd, and
						// time is stamped with the current time.
						val user = UserBean()
						user.name = pwd
						user.pwd = nick
						user.time = DateUtil.getCurrentTime()
						mPresenter.addUser(user)
						updateUser()
						MqttManager.publishLog(
							MessageUtil.getUpLogs(
								MessageUtil.UPLOG_USER_ADD, "添加用户$pwd" + "成功"
							)
						)
					} else {
						// Name is always overwritten, but pwd changes only when a new value was
						// typed.
						bean.name = pwd
						if (!TextUtils.isEmpty(nick)) {
							bean.pwd = nick
						}
						mPresenter.addUser(bean)
						updateUser()
						MqttManager.publishLog(
							MessageUtil.getUpLogs(
								MessageUtil.UPLOG_USER_ADD, "编辑用户" + pwd + "成功"
							)
						)
					}
				}
			}
			.setNegativeButton("取消", null)
		builder.show(supportFragmentManager)
	}

	/**
	 * Every event resets the countdown, including moves. On ACTION_DOWN,
	 * AppUtil.isShouldHideKeyboard judges the touch against mToolBar, and the keyboard is hidden
	 * only when a view has focus. The event then always continues to super.
	 */
	override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
		mPresenter.resetCountdown()
		if (ev.action == MotionEvent.ACTION_DOWN) {
			val v = binding.mToolBar
			if (AppUtil.isShouldHideKeyboard(v, ev) && window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && currentFocus != null) {
				inputKeyBoard!!.hideSoftInputFromWindow(
					currentFocus!!.windowToken,
					InputMethodManager.HIDE_NOT_ALWAYS
				)
			}
		}
		return super.dispatchTouchEvent(ev)
	}

	override fun getViewBinding(): ActivityUserListBinding {
		return ActivityUserListBinding.inflate(layoutInflater)
	}

	override fun initEventAndData() {
		inputKeyBoard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		initClick()
		mPresenter.startTime()

		binding.mRecyclerView.layoutManager = LinearLayoutManager(this)
		mAdapter = UserAdapter()
		binding.mRecyclerView.adapter = mAdapter
		mAdapter?.setOnItemChildClickListener(BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
			val bean = adapter.getItem(position) as UserBean?
			when (view.id) {
				R.id.mTvEdit -> {
					showUserAdd(bean)
				}
				R.id.mTvDelete -> {
					val exitBuilder =
						VioDialog.Builder()
							.setMessage(
								"是否删除？"
							)
							.setTitle("操作提示")
							.setPositiveButton(
								"确定",
								{ _, _ ->
									if (bean != null) {
										// deleteUser receives the user's time rather than the
										// bean, so time is the value the presenter uses to find
										// the user to remove.
										val time: Long = bean.time
										MqttManager.publishLog(
											MessageUtil.getUpLogs(
												MessageUtil.UPLOG_USER_DEL,
												"删除用户" + bean.name + "成功"
											)
										)
										mPresenter.deleteUser(time)
										showToast("操作成功")
										updateUser()
									}
								}
							)
							.setNegativeButton(
								"取消",
								null
							)
					exitBuilder.show(supportFragmentManager)

				}
				else -> {
				}
			}
		})
		// Loads the list once at start. After that it reloads only after an add, edit or delete
		// made on this screen.
		updateUser()
	}

	override fun onPause() {
		super.onPause()
		mPresenter.mPauseTime = true
	}

	override fun onResume() {
		super.onResume()
		mPresenter.mPauseTime = false
	}

	override fun onTimeOver() {
		super.onTimeOver()
		finish()
	}

	override fun showTime(time: String?) {
		super.showTime(time)
		binding.mToolBar.setSubtitle(time ?: "")
	}

	/**
	 * Replaces the adapter's data with the full getAllUser result on each call.
	 */
	fun updateUser() {
		mAdapter?.setNewData(mPresenter.getAllUser())
	}

}
