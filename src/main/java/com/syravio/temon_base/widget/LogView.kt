/*
 * Buffers log lines and shows them in a floating debug window with a scrolling text view.
 * `setText` cleans each line, queues it, trims the oldest entries and calls `scheduleFlush`.
 * `scheduleFlush` keeps at most one flush posted on the text view and spaces flushes at least
 * `FLUSH_INTERVAL_MS` apart. `flushPending` appends the queued lines as colored text, clears the
 * view when it would pass `MAX_LOG_LENGTH`, updates the fill percentage and scrolls to the bottom.
 * `show` must run first to create the views and set `isShown`, while `desView` resets all of this
 * shared state.
 */
package com.syravio.temon_base.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ScrollView
import android.view.animation.BounceInterpolator
import android.widget.TextView
import com.syravio.temon_base.R
import com.syravio.temon_base.helper.util.Logger
import java.lang.ref.WeakReference
import com.yhao.floatwindow.FloatWindow
import com.yhao.floatwindow.PermissionListener

object LogView {
    /**
     * Character cap for the text view; a flush that would pass it wipes the view before appending.
     */
    private const val MAX_LOG_LENGTH = 100000
    /**
     * Cap on queued characters, counting entry text only and not the newlines added between
     * entries.
     */
    private const val MAX_PENDING_LOG_LENGTH = 20000
    /**
     * Minimum gap between flushes, so a line logged 40 ms after a flush waits 80 ms.
     */
    private const val FLUSH_INTERVAL_MS = 120L

    data class LogEntry(
        val text: String,
        val colorHex: String?
    )

    /**
     * Both patterns ignore case, and `<br>`, `<br/>` and `<br />` all match.
     */
    private val BR_TAG_REGEX = Regex("(?i)<br\\s*/?>")
    private val FONT_TAG_REGEX = Regex("(?i)</?font[^>]*>")

    //触摸时间
    private var mTouchTime = 0L
    /**
     * Views are held weakly; once the text view is gone, `setText` ignores input and
     * `flushPending` drops the queue.
     */
    private var mTvDataRef: WeakReference<TextView>? = null
    private var mTvClearRef: WeakReference<TextView>? = null
    private var mScrollViewRef: WeakReference<ScrollView>? = null

    //是否显示
    private var isShown = false
    private var onUserCloseListener: (() -> Unit)? = null

    /**
     * `pendingLogLength` must stay equal to the sum of the queued entries' text lengths.
     */
    private val pendingLogs = ArrayDeque<LogEntry>()
    private var pendingLogLength = 0
    /**
     * True while `flushRunnable` is posted, so repeated `setText` calls share one flush.
     */
    private var flushPosted = false
    private var lastFlushUptime = 0L
    private val flushRunnable = Runnable { flushPending() }

    private val mPermissionListener = object : PermissionListener {
        override fun onSuccess() {
            Logger.d("APP", "onSuccess")
        }

        override fun onFail() {
            Logger.d("APP", "onFail")
        }
    }

    /**
     * Runs on the text view's handler and drains the whole queue into the view in one append.
     */
    private fun flushPending() {
        val tvData = mTvDataRef?.get()
        if (tvData == null) {
            pendingLogs.clear()
            pendingLogLength = 0
            flushPosted = false
            return
        }

        val tvClear = mTvClearRef?.get()
        val scrollView = mScrollViewRef?.get()
        val existingLength = tvData.text?.length ?: 0
        // Text lengths plus one newline between entries, so three 10-character entries count as
        // 32.
        val pendingDisplayLength = pendingLogs.sumOf { it.text.length } + (pendingLogs.size - 1).coerceAtLeast(0)
        // The view is emptied rather than trimmed, so 95000 existing plus 6000 pending characters
        // clears the view first.
        if (existingLength > MAX_LOG_LENGTH || existingLength + pendingDisplayLength > MAX_LOG_LENGTH) {
            tvClear?.text = "清除"
            tvData.text = ""
        }

        if (pendingLogs.isNotEmpty()) {
            val builder = SpannableStringBuilder()
            // A leading newline is added only when older text remains, keeping the first line
            // unprefixed after a clear.
            if (!tvData.text.isNullOrEmpty()) {
                builder.append("\n")
            }
            pendingLogs.forEachIndexed { index, entry ->
                builder.append(buildColoredText(entry.text, entry.colorHex))
                if (index != pendingLogs.lastIndex) {
                    builder.append("\n")
                }
            }
            pendingLogs.clear()
            pendingLogLength = 0
            tvData.append(builder)
        }

        val currentLengthAfterAppend = tvData.text?.length ?: 0
        // Integer percentage of the cap, so 25000 characters shows 25%.
        tvClear?.text = "清除(${currentLengthAfterAppend * 100 / MAX_LOG_LENGTH}%)"

        val lastMill = System.currentTimeMillis()
        // `mTouchTime` is set by the touch listener in `show`, and auto-scroll waits 5 s after a
        // touch; the scroll is posted so it runs after the appended text is laid out.
        if (lastMill - mTouchTime > 5000 && scrollView != null) {
            scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
        }

        // `scheduleFlush` measures its throttle delay from this timestamp.
        lastFlushUptime = SystemClock.uptimeMillis()
        flushPosted = false
    }

    fun setText(str: String, colorHex: String? = null) {
        // Lines logged while the window is hidden are discarded, not kept for later.
        if (!isShown) {
            return
        }
        if (mTvDataRef?.get() == null) {
            return
        }
        val normalizedText = normalizeText(str)
        pendingLogs += LogEntry(normalizedText, colorHex)
        pendingLogLength += normalizedText.length
        trimPendingLogs()
        scheduleFlush()
    }

    /**
     * Drops the oldest entries until the queue fits; a single entry over the cap is removed too,
     * leaving the queue empty.
     */
    private fun trimPendingLogs() {
        while (pendingLogLength > MAX_PENDING_LOG_LENGTH && pendingLogs.isNotEmpty()) {
            val first = pendingLogs.removeFirst()
            pendingLogLength -= first.text.length
        }
    }

    private fun scheduleFlush() {
        val tvData = mTvDataRef?.get() ?: return
        if (flushPosted) {
            return
        }
        val now = SystemClock.uptimeMillis()
        // With a flush 30 ms ago the delay is 90 ms; with one 200 ms ago it is 0.
        val delay = if (now - lastFlushUptime >= FLUSH_INTERVAL_MS) {
            0L
        } else {
            FLUSH_INTERVAL_MS - (now - lastFlushUptime)
        }
        flushPosted = true
        // Posting through the view runs the flush on the UI thread that owns it.
        tvData.postDelayed(flushRunnable, delay)
    }

    /**
     * The posted flush is removed before the references are cleared, since it could not be reached
     * afterwards; exceptions in both steps are swallowed.
     */
    fun desView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }
        try {
            FloatWindow.destroy()
        } catch (e: Exception) {

        }
        try {
            mTvDataRef?.get()?.removeCallbacks(flushRunnable)
            pendingLogs.clear()
            pendingLogLength = 0
            flushPosted = false
            mTvDataRef?.clear()
            mTvClearRef?.clear()
            mScrollViewRef?.clear()
            mTvDataRef = null
            mTvClearRef = null
            mScrollViewRef = null
            isShown = false
        } catch (e: Exception) {

        }
    }

    fun setOnUserCloseListener(listener: (() -> Unit)?) {
        onUserCloseListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    fun show(appContext: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }
        if (isShown) {
            return
        }

        // The application context keeps the floating window from holding on to an activity.
        val context = appContext.applicationContext
        // 先销毁
        desView()
        // 再添加
        val view = LayoutInflater.from(context).inflate(R.layout.view_log_debug, null)
        val tvData = view.findViewById<TextView>(R.id.mTvData)
        val scrollView = view.findViewById<ScrollView>(R.id.sc_view)
        // 记录触摸时间，触摸后一段时间内不自动滚动到底部
        scrollView?.setOnTouchListener { _, _ ->
            mTouchTime = System.currentTimeMillis()
            // Returning false lets the ScrollView still handle the touch and scroll normally.
            return@setOnTouchListener false
        }

        FloatWindow.with(context)
            .setView(view)
            .setWidth(0, 0.6f)
            .setHeight(1, 0.4f)
            .setX(0, 0f)
            .setY(1, 0.1f)
            .setMoveType(3, 0, 0)
            .setMoveStyle(500L, BounceInterpolator())
            .setPermissionListener(mPermissionListener)
            .setDesktopShow(true)
            .build()

        val mTvClear = view.findViewById<TextView>(R.id.mTvClear)
        // Clearing by hand resets the label without a percentage until the next flush.
        mTvClear.setOnClickListener {
            mTvClear.text = "清除"
            tvData?.text = ""
        }
        view.findViewById<TextView>(R.id.tv_close).setOnClickListener {
            // A failing close listener is only logged, and the window is still destroyed.
            runCatching {
                onUserCloseListener?.invoke()
            }.onFailure { error ->
                Logger.e("LogView", "Failed to persist disabled state", error)
            }
            desView()
        }
        // References are stored last, and `isShown` becomes true only then, which lets `setText`
        // start queuing.
        mTvDataRef = WeakReference(tvData)
        mTvClearRef = WeakReference(mTvClear)
        mScrollViewRef = WeakReference(scrollView)
        isShown = true
    }

    /**
     * A blank or unparseable color leaves the text plain; `"#FF0000"` colors the whole line red.
     */
    private fun buildColoredText(text: String, colorHex: String?): CharSequence {
        if (colorHex.isNullOrBlank()) {
            return text
        }
        return runCatching { Color.parseColor(colorHex) }
            .getOrNull()
            ?.let { color ->
                SpannableString(text).apply {
                    setSpan(
                        ForegroundColorSpan(color),
                        0,
                        text.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            ?: text
    }

    /**
     * Font tags are removed and line-break tags become newlines, so `"<font
     * color='red'>a</font><br>b"` becomes `"a\nb"`.
     */
    private fun normalizeText(text: String): String {
        return text
            .replace(FONT_TAG_REGEX, "")
            .replace(BR_TAG_REGEX, "\n")
    }
}
