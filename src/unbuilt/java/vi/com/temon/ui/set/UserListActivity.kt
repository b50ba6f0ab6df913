/*
 * Shows a list of users in a RecyclerView and lets the user add, edit or delete entries through
 * dialogs. All data goes through the presenter: userList() supplies the rows, saveUser and
 * deleteUser change them, and each change is followed by refreshList to reload the adapter.
 * Touches, pause and resume are also reported to the presenter, and a down-touch that
 * TouchUtil.isOutsideView reports as outside the toolbar hides the soft keyboard.
 */
package vi.com.temon.ui.set

import android.content.Context
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import e5.BaseActivity
import g5.UserListView
import k5.showToast
import kotlinx.android.synthetic.main.vi_activity_user_list.*
import l5.TimeUtils
import l5.TouchUtil
import o5.UserListPresenter
import t5.UserAdapter
import vi.com.temon.R
import vi.com.temon.model.bean.UserBean
import w5.DialogBuilderHolder
import w5.InputDialogHolder

class UserListActivity : BaseActivity<UserListView, UserListPresenter>(), UserListView {

    /**
     * Set in initView; because calls go through ?., refreshList does nothing if it runs before
     * initView.
     */
    private var adapter: UserAdapter? = null

    /**
     * dispatchTouchEvent unwraps this with !!, so initView must have set it before any touch
     * arrives.
     */
    private var inputMethodManager: InputMethodManager? = null

    override fun getLayoutId() = R.layout.vi_activity_user_list

    override fun injectDependencies() = component().injectUserList(this)

    override fun initView() {

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        mBtnAdd.setOnClickListener { v -> onAddClick(v) }

        presenter.bindConfigSaver()
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        adapter = UserAdapter()
        mRecyclerView.adapter = adapter
        // The lambda forwards adapter, view and position to onItemChildClick, which handles the
        // delete and edit buttons inside each row.
        adapter?.h0 { a, v, i -> onItemChildClick(a, v, i) }
        refreshList()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every touch event, not only down events, is reported before any other handling.
        presenter.notifyTouch(0)
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v: View = mToolBar
            if (TouchUtil.isOutsideView(v, ev)) {
                // The window token comes from the focused view, so hiding is attempted only when a
                // view has focus and the soft-input mode is not already the hidden state.
                if (window.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        && currentFocus != null ) {
                    inputMethodManager!!.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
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

    override fun exitPage() {
        super.exitPage()
        finish()
    }

    private fun onAddClick(v: View) {
        showUserDialog()
    }

    private fun onItemChildClick(a: BaseQuickAdapter<*, *>, v: View, i: Int) {
        // May be null; then delete does nothing, and edit opens the dialog as if adding a new
        // user.
        val info: UserBean? = a.L(i) as UserBean?
        when(v.id) {
            R.id.mBtnDel -> {
                DialogBuilderHolder.DialogBuilder()
                        .message("是否删除？")
                        .title("操作提示")
                        .positiveButton("确定") { _, _ ->
                            info?.let {
                                // Users are deleted by their time field, which showUserDialog sets
                                // to the creation timestamp, so that value serves as the key.
                                presenter.deleteUser(info.time)
                                showToast("操作成功")
                                refreshList()
                            }
                        }
                        .negativeButton("取消", null)
                        .show(supportFragmentManager)
            }
            R.id.mBtnEdit -> {
                showUserDialog(info)
            }
        }
    }

    /**
     * With null info the dialog starts empty and confirming builds a new UserBean; otherwise it is
     * prefilled and confirming changes the given bean in place and saves it again.
     */
    private fun showUserDialog(info: UserBean? = null) {
        InputDialogHolder.Builder()
                .title("用户添加")
                .name(info?.name)
                .password(info?.pwd)
                .positiveButton("确定") { _, name, pwd ->
                    if(TextUtils.isEmpty(name) && TextUtils.isEmpty(pwd)) {
                        // Reached only when both fields are empty; a name with an empty password,
                        // or the reverse, is still saved.
                        showToast("请输入用户名或者密码")
                    } else {
                        if (info == null) {
                            val user = UserBean()
                            user.name = name
                            user.pwd = pwd
                            user.time = TimeUtils.currentTimeMillis()
                            presenter.saveUser(user)
                        } else {
                            info.name = name
                            info.pwd = pwd
                            presenter.saveUser(info)
                        }
                        refreshList()
                    }
                }
                .negativeButton("取消", null)
                .show(supportFragmentManager)
    }

    override fun setSubtitle(content: String?) {
        super.setSubtitle(content)
        // A null subtitle is shown as an empty string.
        mToolBar.setSubtitle(content ?: "")
    }

    /**
     * Reloads the whole list from the presenter rather than changing single rows.
     */
    fun refreshList() {
        adapter?.g0(presenter.userList())
    }
}
