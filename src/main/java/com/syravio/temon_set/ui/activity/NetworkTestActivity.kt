/*
 * Runs DNS, ICMP and web-access probes against the default targets plus an optional user-entered
 * URL, then shows per-target results and an overall summary. The URL field is restored from
 * UrlStore at start and saved when a test starts or the page pauses. Each test runs as one job on
 * a main-thread scope owned by the page, and a second start is refused while a job is active. The
 * presenter is told about touches and pause/resume, its time text fills the toolbar subtitle, and
 * its time-over callback finishes the page.
 */
package com.syravio.temon_set.ui.activity

import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.util.NetworkUtils
import com.syravio.temon_set.contract.NetworkTestView
import com.syravio.temon_set.databinding.ActivityNetworkTestBinding
import com.syravio.temon_set.network.NetworkProber
import com.syravio.temon_set.network.OverallStatus
import com.syravio.temon_set.network.ProbeResult
import com.syravio.temon_set.network.ProbeStatus
import com.syravio.temon_set.network.ProbeTarget
import com.syravio.temon_set.network.TargetResult
import com.syravio.temon_set.network.UrlStore
import com.syravio.temon_set.presenter.NetworkTestPresenter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.component.inject

@Route(path = "/temon_set/network_test")
class NetworkTestActivity : BaseActivity<NetworkTestView, NetworkTestPresenter,
        ActivityNetworkTestBinding>(), NetworkTestView {

    override val presenter: NetworkTestPresenter by inject()
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope. The Main dispatcher
     * lets probe coroutines update views directly. The scope is cancelled in onDestroy.
     */
    private val pageScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the running test job so startNetworkTest can reject a second start while it is active.
     */
    private var networkTestJob: Job? = null

    override fun getViewBinding(): ActivityNetworkTestBinding =
        ActivityNetworkTestBinding.inflate(layoutInflater)

    /**
     * Every touch is reported to the presenter before normal dispatch, including touches that
     * child views consume.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        mPresenter.onUserTouch()
        return super.dispatchTouchEvent(ev)
    }

    override fun initEventAndData() {
        // The custom result row is shown only when the saved URL is non-blank.
        val savedUrl = UrlStore.load(this)
        binding.urlInput.setText(savedUrl)
        showCustomResult(savedUrl.isNotBlank(), savedUrl)
        refreshNetworkInfo()
        binding.startButton.setOnClickListener { startNetworkTest() }
        mPresenter.startTime()
    }

    override fun onPause() {
        // Saves the typed URL each time the page leaves the foreground, so an edit that was never
        // tested survives.
        persistCurrentCustomUrl()
        super.onPause()
        mPresenter.setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        refreshNetworkInfo()
        mPresenter.setPaused(false)
    }

    override fun showTime(time: String?) {
        super.showTime(time)
        binding.toolbar.setSubtitle(time ?: "")
    }

    override fun onTimeOver() {
        super.onTimeOver()
        finish()
    }

    override fun onDestroy() {
        networkTestJob?.cancel()
        pageScope.cancel()
        super.onDestroy()
    }

    private fun startNetworkTest() {
        // A completed or cancelled job reports isActive false, so only a test that is still
        // running blocks a new one.
        if (networkTestJob?.isActive == true) return

        // A null result means the input was invalid. The error is already on the field, so nothing
        // else changes.
        val targets = buildTargets() ?: return
        hideKeyboard()
        refreshNetworkInfo()
        setTesting(true)
        binding.summaryText.text = "正在测试 ${targets.size} 个网址..."

        val defaultTargets = NetworkProber.defaultTargets()
        // Indexes 0 and 1 require defaultTargets to return at least two entries.
        binding.baiduResult.text = waitingText(defaultTargets[0])
        binding.temonResult.text = waitingText(defaultTargets[1])
        // The custom placeholder is set only when buildTargets appended a target keyed "custom".
        targets.firstOrNull { it.key == "custom" }?.let {
            showCustomResult(true, it.url)
            binding.customResult.text = waitingText(it)
        }

        networkTestJob = pageScope.launch {
            try {
                val results = NetworkProber.probeAll(targets)
                renderResults(results)
            } catch (ce: CancellationException) {
                // Cancellation is propagated, not reported as a failure
                throw ce
            } catch (t: Throwable) {
                // Any other error is shown in the summary, and a null message becomes an empty
                // string.
                binding.summaryText.text = "网络测试失败：${t.message.orEmpty()}"
            } finally {
                // This runs after success, failure and cancellation. Views are left alone once the
                // page is finishing or destroyed.
                if (!isFinishing && !isDestroyed) setTesting(false)
            }
        }
    }

    /**
     * Empty input clears the stored URL, hides the custom row and returns only the defaults.
     * Unparsable input returns null and flags the field. Valid input replaces the field text with
     * the parsed URL, moves the caret to its end, saves it and is appended after the defaults.
     */
    private fun buildTargets(): List<ProbeTarget>? {
        val input = binding.urlInput.text.toString().trim()
        if (input.isEmpty()) {
            UrlStore.save(this, null)
            showCustomResult(false, "")
            return NetworkProber.defaultTargets()
        }

        val customTarget = NetworkProber.parseUrl(input)
        if (customTarget == null) {
            binding.urlInput.error = "请输入有效的 HTTP 或 HTTPS 网址"
            binding.urlInput.requestFocus()
            return null
        }

        binding.urlInput.error = null
        binding.urlInput.setText(customTarget.url)
        binding.urlInput.setSelection(customTarget.url.length)
        UrlStore.save(this, customTarget.url)
        return NetworkProber.defaultTargets() + customTarget
    }

    private fun showCustomResult(visible: Boolean, text: String) {
        binding.customResult.visibility = if (visible) View.VISIBLE else View.GONE
        // Hiding the row leaves its previous text untouched.
        if (visible) binding.customResult.text = "$text\n等待测试"
    }

    /**
     * Unlike buildTargets, this shows no error for invalid input. It also leaves the previously
     * stored URL unchanged in that case.
     */
    private fun persistCurrentCustomUrl() {
        val input = binding.urlInput.text.toString().trim()
        if (input.isEmpty()) {
            UrlStore.save(this, null)
            return
        }
        NetworkProber.parseUrl(input)?.let { UrlStore.save(this, it.url) }
    }

    private fun refreshNetworkInfo() {
        // Any exception counts as disconnected. A failed type lookup defaults to 3, which falls to
        // the unrecognised label.
        val connected = runCatching { NetworkUtils.isNetworkConnected(this) }.getOrDefault(false)
        val netType = runCatching { NetworkUtils.getNetWorkType(this) }
            .getOrDefault(3)
        // For example, 2 gives the low-speed mobile label, while 3 or any other value gives "未识别".
        val typeText = when (netType) {
            0 -> "Wi-Fi"
            1 -> "移动网络（高速）"
            2 -> "移动网络（低速）"
            else -> "未识别"
        }
        // A null IP, a blank IP or a thrown exception all display as "--".
        val ip = runCatching { NetworkUtils.getIPAddress() }.getOrNull().orEmpty().ifBlank { "--" }
        binding.networkInfo.text =
            "连接状态：${if (connected) "已连接" else "未连接"}\n" +
                "网络类型：$typeText\n" +
                "本机 IPv4：$ip"
    }

    private fun renderResults(results: List<TargetResult>) {
        val summary = when (NetworkProber.overallStatus(results)) {
            OverallStatus.ALL_SUCCESS -> "全部网址可访问，DNS、ICMP 和网站访问均成功"
            OverallStatus.WEB_AVAILABLE_ICMP_UNAVAILABLE -> "全部网址可访问，部分 ICMP 不可达"
            OverallStatus.PARTIAL_WEB_FAILURE -> "部分网址无法访问，请查看失败项目"
            OverallStatus.NETWORK_UNAVAILABLE -> "所有网址均无法访问，请检查网络连接"
            OverallStatus.DNS_UNAVAILABLE -> "DNS 解析失败，请检查网络设置"
        }
        binding.summaryText.text = summary

        // Rows are matched by target key, so result order does not matter. Results with other keys
        // are skipped.
        results.forEach { result ->
            val text = formatTargetResult(result)
            when (result.target.key) {
                "baidu" -> binding.baiduResult.text = text
                "temon" -> binding.temonResult.text = text
                "custom" -> {
                    // Makes the row visible again in case it had been hidden before the results
                    // arrived.
                    showCustomResult(true, result.target.url)
                    binding.customResult.text = text
                }
            }
        }
    }

    /**
     * The input is locked during a test so the URL cannot change mid-run.
     */
    private fun setTesting(testing: Boolean) {
        binding.startButton.isEnabled = !testing
        binding.urlInput.isEnabled = !testing
        binding.startButton.text = if (testing) "测试中..." else "开始全部测试"
    }

    private fun waitingText(target: ProbeTarget): String =
        "${target.url}\nDNS：测试中...\nICMP：测试中...\n网站访问：测试中..."

    private fun formatTargetResult(result: TargetResult): String =
        "${result.target.url}\n" +
            "DNS：${formatProbe(result.dns, includeHttpCode = false)}\n" +
            "ICMP：${formatProbe(result.icmp, includeHttpCode = false)}\n" +
            "网站访问：${formatProbe(result.web, includeHttpCode = true)}"

    /**
     * Builds status, then an optional HTTP code, latency and reason, each joined with a full-width
     * comma. For example, SUCCESS with HTTP 200 and 35 ms gives "成功，HTTP 200，35ms". DNS and ICMP
     * pass false, so any HTTP code they carry is omitted.
     */
    private fun formatProbe(result: ProbeResult, includeHttpCode: Boolean): String {
        val status = when (result.status) {
            ProbeStatus.SUCCESS -> "成功"
            ProbeStatus.FAILED -> "失败"
            ProbeStatus.UNAVAILABLE -> "不可用"
        }
        val code = if (includeHttpCode && result.httpCode != null) "，HTTP ${result.httpCode}" else ""
        val latency = result.latencyMs?.let { "，${it}ms" }.orEmpty()
        val reason = result.message?.takeIf { it.isNotBlank() }?.let { "，$it" }.orEmpty()
        return "$status$code$latency$reason"
    }

    /**
     * The keyboard is hidden only when a focused view has a window token, but the input loses
     * focus either way.
     */
    private fun hideKeyboard() {
        currentFocus?.windowToken?.let { token ->
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        binding.urlInput.clearFocus()
    }
}
