/*
 * Activity that shows the progress and outcome of a material pickup task named by a request id in
 * the intent extras. open starts it with CLEAR_TOP and SINGLE_TOP, so a later request reaches the
 * running screen through onNewIntent. bindIntent stores the id, resets the auto-close state and
 * asks the presenter to start the task, whose updates arrive in renderTask. renderTask maps the
 * status string to a waiting, executing or final view, and the final view schedules finish after
 * three seconds on a main-looper handler that onDestroy clears. openDemo passes channel numbers
 * instead, which are shown at once as a completed task without the presenter.
 */
package vi.com.temon.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View

import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity

import org.koin.core.component.inject

import unnamed.MaterialPickupManager
import unnamed.MaterialPickupPresenter
import unnamed.TaskRenderView

import vi.com.temon.R
import vi.com.temon.databinding.ActivityResultListBinding

@Route(path = "/main/result_list")
class ResultListActivity :
    BaseActivity<TaskRenderView, MaterialPickupPresenter, ActivityResultListBinding>(),
    TaskRenderView {

    /**
     * Used only for the delayed finish; its callbacks are cleared on each new request and on
     * destroy, so an old task's timer cannot close the screen during a new one.
     */
    private val finishHandler = Handler(Looper.getMainLooper())
    /**
     * Id of the task on screen; onNewIntent compares against it to ignore a repeated delivery of
     * the same request.
     */
    private var requestId: String = ""
    /**
     * Set by the first final render so later final states post no further timers; bindIntent
     * resets it for each new request.
     */
    private var finishScheduled: Boolean = false

    override val presenter: MaterialPickupPresenter by inject()

    override fun getViewBinding(): ActivityResultListBinding {
        return ActivityResultListBinding.inflate(layoutInflater)
    }

    override fun initEventAndData() {
        bindIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A null intent is ignored, and an intent with the current requestId returns before
        // setIntent, so the running task is not restarted.
        val safeIntent = intent ?: return
        val newRequestId = safeIntent.getStringExtra(EXTRA_REQUEST_ID)
        if (newRequestId == requestId) {
            return
        }
        setIntent(safeIntent)
        bindIntent(safeIntent)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is consumed, so it never closes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        finishHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * The order number is refreshed from every state; a status outside the five listed leaves the
     * status area as it was.
     */
    override fun renderTask(state: MaterialPickupManager.TaskViewState) {
        binding.mTvOrderNo.text = state.orderNo
        renderCurrentItem(state)

        when (state.status) {
            "WAITING" -> showWaiting()
            "EXECUTING" -> showExecuting(state)
            "COMPLETED",
            "REPORT_ERROR",
            "RESULT_PENDING" -> showFinal(state)
        }
    }

    private fun bindIntent(intent: Intent) {
        // Demo mode vends without the board: the channels show as one finished task.
        intent.getIntArrayExtra(EXTRA_DEMO_CHS)?.let { chs ->
            renderTask(MaterialPickupManager.TaskViewState("", "", "COMPLETED", chs.size, chs.size, chs.size, chs.size, null, null))
            // Returning here skips the request-id path, so no presenter task starts and requestId
            // keeps its earlier value.
            return
        }
        val extraRequestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        // A missing or blank requestId closes the screen instead of starting a task.
        if (extraRequestId.isBlank()) {
            finish()
            return
        }
        requestId = extraRequestId
        // Clearing the flag and pending callbacks lets the new task schedule its own close and
        // drops any timer left from the previous task.
        finishScheduled = false
        finishHandler.removeCallbacksAndMessages(null)
        binding.mTvOrderNo.text = intent.getStringExtra(EXTRA_ORDER_NO).orEmpty()
        // The screen is reset to the waiting view before the presenter is asked to start the task.
        showWaiting()
        mPresenter.startTask(requestId)
    }

    private fun renderCurrentItem(state: MaterialPickupManager.TaskViewState) {
        val currentItem = state.currentItem
        // The detail row is hidden whenever the state has no current item.
        binding.mTvItemDetail.visibility = if (currentItem == null) View.GONE else View.VISIBLE
        currentItem ?: return
        // A blank materialName falls back to materialNo; the string is filled with name, quantity
        // and channelNo in that order.
        val name = if (currentItem.materialName.isBlank()) currentItem.materialNo else currentItem.materialName
        binding.mTvItemDetail.text = getString(
            R.string.result_item_detail,
            name,
            currentItem.quantity,
            currentItem.channelNo
        )
    }

    private fun showWaiting() {
        binding.mProgressStatus.visibility = View.VISIBLE
        binding.mIvStatus.visibility = View.GONE
        binding.mTvStatus.setText(R.string.result_waiting)
        binding.mTvProgress.text = ""
    }

    private fun showExecuting(state: MaterialPickupManager.TaskViewState) {
        binding.mProgressStatus.visibility = View.VISIBLE
        binding.mIvStatus.visibility = View.GONE
        binding.mTvStatus.setText(R.string.result_dispensing)
        binding.mTvProgress.text = getString(
            R.string.result_executing_progress,
            state.currentSlot,
            state.totalSlots
        )
    }

    private fun showFinal(state: MaterialPickupManager.TaskViewState) {
        binding.mProgressStatus.visibility = View.GONE
        binding.mIvStatus.visibility = View.VISIBLE

        // Success needs a positive total fully delivered: 5 of 5 is success, 2 of 5 is partial, 0
        // of 5 is failed; a total of 0 is never success.
        val success = state.totalQuantity > 0 && state.successQuantity == state.totalQuantity
        val empty = state.successQuantity == 0
        when {
            success -> {
                binding.mIvStatus.setImageResource(R.mipmap.icon_pick_success)
                binding.mTvStatus.setText(R.string.result_success)
            }

            else -> {
                binding.mIvStatus.setImageResource(R.mipmap.icon_pick_fail)
                binding.mTvStatus.setText(
                    if (empty)
                        R.string.result_failed
                    else
                        R.string.result_partial_success
                )
            }
        }

        binding.mTvProgress.text = getString(
            R.string.result_final_progress,
            state.successQuantity,
            state.totalQuantity
        )
        // Only the first final render posts the close; later final states just update the text.
        if (finishScheduled) {
            return
        }
        finishScheduled = true
        finishHandler.postDelayed({ finish() }, 3000L)
    }

    companion object {
        private const val EXTRA_REQUEST_ID = "requestId"
        private const val EXTRA_ORDER_NO = "orderNo"
        private const val EXTRA_DEMO_CHS = "demoChs"

        /** Demo mode (settings: vending does not drive the board): shows [chs] as vended. */
        fun openDemo(context: Context?, chs: IntArray) {
            // A null context or an empty channel array starts nothing.
            if (context == null || chs.isEmpty()) return
            context.startActivity(Intent(context, ResultListActivity::class.java).putExtra(EXTRA_DEMO_CHS, chs))
        }

        fun open(context: Context?, requestId: String, orderNo: String) {
            // A null context or blank requestId starts nothing, matching the blank check in
            // bindIntent.
            if (context == null || requestId.isBlank()) {
                return
            }
            val intent = Intent(context, ResultListActivity::class.java).apply {
                putExtra(EXTRA_REQUEST_ID, requestId)
                putExtra(EXTRA_ORDER_NO, orderNo)
                // With both flags, an existing instance is brought to the top and receives the
                // extras in onNewIntent instead of a new screen being created.
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            context.startActivity(intent)
        }
    }
}
