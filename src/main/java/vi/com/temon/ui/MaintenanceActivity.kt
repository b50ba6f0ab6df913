/*
 * Shows a maintenance screen with a message and a minutes:seconds countdown that closes the screen
 * when it reaches zero. The deadline is an absolute elapsedRealtime timestamp. open() computes it,
 * the intent carries it, saved state keeps it across recreation and onNewIntent replaces it, so
 * the countdown never restarts from full. A main-thread Handler reruns countdownRunnable every 250
 * ms, and restartCountdown cancels any pending tick before running one at once. An RxBus
 * subscription also finishes the screen early when an MQTT message on the emaint topic parses to a
 * command with status 1.
 */
package vi.com.temon.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.google.gson.Gson
import com.syravio.temon_base.base.SimpleActivity
import com.syravio.temon_base.helper.util.ActivityManager
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.model.bean.EmaintCommand
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum

import java.util.concurrent.TimeUnit

import unnamed.MqttTopics
import io.reactivex.disposables.Disposable

import vi.com.temon.R
import vi.com.temon.databinding.ActivityMaintenanceBinding

class MaintenanceActivity : SimpleActivity<ActivityMaintenanceBinding>() {
    private val gson = Gson()
    private val countdownHandler = Handler(Looper.getMainLooper())
    /**
     * Absolute SystemClock.elapsedRealtime deadline in milliseconds; saturatedAdd clamps it to
     * Long.MAX_VALUE instead of letting it overflow.
     */
    private var deadlineElapsedRealtime = 0L
    private var mqttDisposable: Disposable? = null

    private val countdownRunnable =
        object : Runnable {
            override fun run() {
                // Each tick recomputes from the fixed deadline rather than decrementing a counter,
                // so late or delayed ticks never make the display drift.
                val remainingSeconds = remainingSeconds(deadlineElapsedRealtime)
                binding.maintenanceCountdown.text = formatCountdown(remainingSeconds)
                if (remainingSeconds <= 0L) {
                    finish()
                } else {
                    // Ticking four times a second keeps the shown value close to the rounded-up
                    // remaining seconds.
                    countdownHandler.postDelayed(this, COUNTDOWN_TICK_MILLIS)
                }
            }
        }

    override fun getViewBinding(): ActivityMaintenanceBinding =
        ActivityMaintenanceBinding.inflate(layoutInflater)

    override fun initEventAndData() {
        render(intent)
        // The disposable is kept so onDestroy can end the subscription.
        mqttDisposable =
            RxBus
                .toFlowable(EventBean::class.java)
                .subscribe({ bean -> handleMqttEvent(bean) }, {})
    }

    override fun onDestroy() {
        // Dropping pending ticks stops the runnable from touching the binding or calling finish
        // after destruction.
        countdownHandler.removeCallbacks(countdownRunnable)
        mqttDisposable?.dispose()
        mqttDisposable = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        // setIntent keeps getIntent in step with the newest message and deadline.
        setIntent(intent)
        render(intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Falls back to the current field value when the bundle lacks the key.
        deadlineElapsedRealtime =
            savedInstanceState.getLong(
                STATE_DEADLINE_ELAPSED_REALTIME,
                deadlineElapsedRealtime,
            )
        restartCountdown()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(STATE_DEADLINE_ELAPSED_REALTIME, deadlineElapsedRealtime)
        super.onSaveInstanceState(outState)
    }

    private fun render(intent: Intent) {
        // A missing, empty or whitespace-only extra falls back to the default string resource.
        val message =
            intent
                .getStringExtra(EXTRA_MESSAGE)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: getString(R.string.maintenance_default_message)
        binding.maintenanceMessage.text = message
        // Without the extra, the deadline is ten minutes from now, the same as open() given null
        // or non-positive seconds.
        deadlineElapsedRealtime =
            intent.getLongExtra(
                EXTRA_DEADLINE_ELAPSED_REALTIME,
                defaultDeadlineElapsedRealtime(),
            )
        restartCountdown()
    }

    private fun restartCountdown() {
        // Cancelling first keeps a single tick chain alive; run() then updates the text
        // immediately and schedules the next tick itself.
        countdownHandler.removeCallbacks(countdownRunnable)
        countdownRunnable.run()
    }

    private fun formatCountdown(totalSeconds: Long): String {
        // Negative input shows as zero; for example, 125 seconds passes 2 and 5 to the format
        // resource.
        val visibleSeconds = totalSeconds.coerceAtLeast(0L)
        return getString(
            R.string.maintenance_countdown_format,
            visibleSeconds / SECONDS_PER_MINUTE,
            visibleSeconds % SECONDS_PER_MINUTE,
        )
    }

    private fun handleMqttEvent(bean: EventBean) {
        // Only MQTT data events tagged with the emaint topic are considered, and only when the
        // payload is a String.
        if (bean.eventId != EventEnum.MQTT_DATA || bean.tag != MqttTopics.Companion.emaintTopic()) return
        val payload = bean.`object` as? String ?: return
        // Malformed JSON becomes null through runCatching, so the event is ignored.
        val emaintCommand =
            runCatching {
                gson.fromJson(payload, EmaintCommand::class.java)
            }.getOrNull()
        if (emaintCommand?.status == 1) {
            // The subscription sets no scheduler, so finish is posted to the UI thread.
            runOnUiThread {
                finish()
            }
        }
    }

    companion object {
        private const val EXTRA_MESSAGE = "maintenance_message"
        private const val EXTRA_DEADLINE_ELAPSED_REALTIME = "maintenance_deadline_elapsed"
        private const val STATE_DEADLINE_ELAPSED_REALTIME = "maintenance_deadline_elapsed_state"
        const val DEFAULT_COUNTDOWN_SECONDS = 10L * 60L
        private const val SECONDS_PER_MINUTE = 60L
        private const val COUNTDOWN_TICK_MILLIS = 250L

        /**
         * Turns seconds into an absolute deadline before launching, so time spent starting the
         * activity counts against the countdown; for example, 90 seconds at elapsedRealtime 5,000
         * ms gives a deadline of 95,000.
         */
        fun open(
            context: Context,
            message: String?,
            seconds: Long?,
        ) {
            val countdownSeconds = resolveCountdownSeconds(seconds)
            val deadline =
                saturatedAdd(
                    base = SystemClock.elapsedRealtime(),
                    increment = TimeUnit.SECONDS.toMillis(countdownSeconds),
                )
            context.startActivity(
                Intent(context, MaintenanceActivity::class.java)
                    .putExtra(EXTRA_MESSAGE, message)
                    .putExtra(EXTRA_DEADLINE_ELAPSED_REALTIME, deadline),
            )
        }

        fun close() {
            ActivityManager.exitActivity(MaintenanceActivity::class.java)
        }

        private fun defaultDeadlineElapsedRealtime(): Long =
            saturatedAdd(
                base = SystemClock.elapsedRealtime(),
                increment = TimeUnit.SECONDS.toMillis(DEFAULT_COUNTDOWN_SECONDS),
            )

        /**
         * For non-negative inputs, a sum that would pass Long.MAX_VALUE is clamped to it rather
         * than wrapping negative.
         */
        private fun saturatedAdd(
            base: Long,
            increment: Long,
        ): Long =
            if (Long.MAX_VALUE - base < increment) {
                Long.MAX_VALUE
            } else {
                base + increment
            }

        /**
         * Null, zero and negative values all mean the ten-minute default.
         */
        internal fun resolveCountdownSeconds(seconds: Long?): Long =
            seconds
                ?.takeIf { it > 0L }
                ?: DEFAULT_COUNTDOWN_SECONDS

        internal fun remainingSeconds(
            deadlineElapsedRealtime: Long,
            nowElapsedRealtime: Long = SystemClock.elapsedRealtime(),
        ): Long {
            val remainingMillis = (deadlineElapsedRealtime - nowElapsedRealtime).coerceAtLeast(0L)
            // Rounds up to whole seconds: 1,001 ms left gives 2, exactly 1,000 gives 1, and a
            // passed deadline gives 0.
            return (remainingMillis / 1_000L) + if (remainingMillis % 1_000L == 0L) 0L else 1L
        }
    }
}
