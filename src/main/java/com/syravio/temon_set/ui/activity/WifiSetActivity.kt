/*
 * Runs a device Wi-Fi settings screen with four parts: a switch for the radio, a card for the
 * current connection, a list of nearby networks from scans and a list of networks the device has
 * saved. WifiManager calls that can block run on wifiExecutor. Each task posts its result back
 * through mainHandler, which checks that the activity is still alive before touching views or the
 * cached fields. A broadcast receiver, registered between onResume and onPause, and refreshAll
 * keep the cached state in step with the system; that state is lastScanResults, lastSavedNetworks,
 * savedSsids and connectedSsid. A connect adds or updates a saved configuration, then polls until
 * the chosen SSID is reached or a timeout passes, while the presenter's showTime and onTimeOver
 * callbacks set the toolbar subtitle and close the screen.
 */
package com.syravio.temon_set.ui.activity

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.base.BaseActivity
import com.syravio.temon_base.helper.util.ToastUtil
import com.syravio.temon_base.widget.VioDialog
import com.syravio.temon_set.R
import com.syravio.temon_set.ui.view.FuncItemLayout
import org.koin.core.component.inject
import com.syravio.temon_set.databinding.ActivityWifiSetBinding
import unnamed.WifiSetPresenter
import unnamed.WifiSetView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 设备 WiFi 管理。
 *
 * 使用 [ToastUtil] 作为提示。耗时的 WiFi 操作在后台单线程中执行。
 */
@Route(path = "/temon_set/wifi")
class WifiSetActivity : BaseActivity<WifiSetView, WifiSetPresenter, ActivityWifiSetBinding>(),
    WifiSetView {

    /**
     * Coarse security class that securityOf takes from a scan result's capabilities. It picks the
     * dialog (OPEN needs no password), the minimum password length, and how performConnect builds
     * the configuration.
     */
    enum class WifiSecurity {
        OPEN, WEP, WPA
    }

    /**
     * Resolved lazily from Koin by inject() on first access.
     */
    override val presenter: WifiSetPresenter by inject()

    override fun getViewBinding(): ActivityWifiSetBinding =
        ActivityWifiSetBinding.inflate(layoutInflater)

    /**
     * Assigned in initEventAndData from the application context, so every method that reads it
     * must run after that call.
     */
    private lateinit var wifiManager: WifiManager
    /**
     * Background tasks post their outcome here, so views and the cached fields below change only
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Having one thread means scans, saved-network loads, connects, disconnects and removals run
     * in the order they were submitted and never overlap.
     */
    private val wifiExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Stops repeated onResume and onPause calls from registering the receiver twice or
     * unregistering it when it is absent.
     */
    private var receiverRegistered = false
    /**
     * Set before a scan task is queued and cleared when its result is posted. While it is true,
     * further requestScan calls return early, so scan tasks do not pile up.
     */
    private var scanInFlight = false
    /**
     * Location permission is asked for at most once per activity instance; later scans without
     * permission only show the hint.
     */
    private var locationPermissionRequested = false

    /** 当前显示的扫描结果（摘要后）。 */
    private var lastScanResults: List<ScanResult> = emptyList()
    /**
     * Saved configurations with a non-blank SSID, one per unquoted SSID and sorted by it. Emptied
     * while Wi-Fi is off.
     */
    private var lastSavedNetworks: List<WifiConfiguration> = emptyList()
    /**
     * Unquoted SSIDs of lastSavedNetworks; scanResultSubtitle reads it to tag scan rows as saved.
     */
    private var savedSsids: Set<String> = emptySet()
    /**
     * True when the last configuredNetworks read failed or gave null. An empty saved list then
     * shows the restricted text instead of the empty text.
     */
    private var savedNetworksRestricted = false
    /**
     * Unquoted SSID of a completed connection, or empty when there is none. Only
     * updateConnectionUi sets it; row labels and onNetworkClicked compare against it.
     */
    private var connectedSsid: String = ""

    /**
     * The polling runnable now posted on mainHandler, kept so cancelConnectCheck can remove it.
     */
    private var connectCheckRunnable: Runnable? = null
    /**
     * SSID being joined. It is non-null from connectTo until the poll ends or is cancelled, and
     * the receiver reports an authentication error only while it is set.
     */
    private var connectingSsid: String? = null

    /**
     * wifiManager must be assigned before initClick and updateWifiStateUi run, because both read
     * it.
     */
    override fun initEventAndData() {
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        initClick()
        updateWifiStateUi()
        mPresenter.startTime()
    }

    private fun initClick() {
        binding.wifiSwitch.setOnSwitchChangeListener { enable -> changeWifiState(enable) }
        binding.connectedCard.setOnClickListener { showDisconnectDialog() }
        binding.scanButton.setOnClickListener { requestScan(userInitiated = true) }
    }

    /**
     * Each return to the screen registers the receiver again and rebuilds every section, since no
     * broadcasts arrive while paused.
     */
    override fun onResume() {
        super.onResume()
        mPresenter.setPaused(false)
        registerWifiReceiver()
        refreshAll()
    }

    /**
     * Stops broadcasts and any connect poll while hidden, so an attempt still in progress gets no
     * success or timeout toast.
     */
    override fun onPause() {
        mPresenter.setPaused(true)
        unregisterWifiReceiver()
        cancelConnectCheck()
        super.onPause()
    }

    /**
     * Drops pending main-thread callbacks and interrupts the worker. Results posted after this are
     * ignored by their isFinishing/isDestroyed checks.
     */
    override fun onDestroy() {
        cancelConnectCheck()
        mainHandler.removeCallbacksAndMessages(null)
        wifiExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Every touch goes to the presenter before normal dispatch, so it is seen even when a child
     * view consumes the event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        mPresenter.onUserInteraction()
        return super.dispatchTouchEvent(ev)
    }

    override fun showTime(time: String?) {
        super.showTime(time)
        // A null time clears the subtitle.
        binding.toolbar.setSubtitle(time ?: "")
    }

    override fun onTimeOver() {
        super.onTimeOver()
        // The screen closes itself once the presenter reports the time is over.
        finish()
    }

    // region 广播与状态刷新

    private fun registerWifiReceiver() {
        if (receiverRegistered) return
        // Four actions: the radio turning on or off, connection changes, scan results being ready,
        // and supplicant state, which is used only for authentication errors.
        val filter = IntentFilter().apply {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        }
        registerReceiver(wifiReceiver, filter)
        receiverRegistered = true
    }

    private fun unregisterWifiReceiver() {
        if (!receiverRegistered) return
        // The flag is cleared before unregistering, and any exception is swallowed, so the
        // activity ends up in the not-registered state either way.
        receiverRegistered = false
        try {
            unregisterReceiver(wifiReceiver)
        } catch (e: Throwable) {
        }
    }

    /**
     * Runs on the main thread and gives each broadcast the smallest refresh it needs. Broadcasts
     * that arrive once finishing has started are ignored.
     */
    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (isFinishing || isDestroyed) return
            when (intent?.action ?: return) {
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    updateWifiStateUi()
                    // When the radio comes on, a new scan and a saved-network load start, because
                    // both caches were emptied while it was off.
                    if (isWifiEnabled()) {
                        requestScan(userInitiated = false)
                        loadSavedNetworks()
                    }
                }
                // Connection changes alter connectedSsid, which drives the row labels. Both lists
                // are redrawn from cached data without a new scan.
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    updateWifiStateUi()
                    renderSavedRows()
                    renderNetworkRows()
                }
                // Only the cached results are read again, whichever scan produced them.
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> reloadScanResults()
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION -> {
                    val errorCode = intent.getIntExtra(
                        WifiManager.EXTRA_SUPPLICANT_ERROR,
                        -1,
                    )
                    // Reports only an authentication error during a connect started here. The SSID
                    // is copied first because cancelConnectCheck clears connectingSsid.
                    if (errorCode == WifiManager.ERROR_AUTHENTICATING && connectingSsid != null) {
                        val failedSsid = connectingSsid
                        cancelConnectCheck()
                        ToastUtil.show(
                            this@WifiSetActivity,
                            getString(R.string.wifi_connect_auth_failed, failedSsid ?: ""),
                        )
                    }
                }
            }
        }
    }

    /**
     * Brings the switch, the connection card and the section visibility in line with the radio
     * state.
     */
    private fun updateWifiStateUi() {
        val enabled = isWifiEnabled()
        binding.wifiSwitch.setSwitch(enabled)
        binding.wifiSwitch.subTitle =
            getString(if (enabled) R.string.wifi_state_on else R.string.wifi_state_off)

        updateConnectionUi(enabled)
        binding.wifiOffHint.visibility = if (enabled) View.GONE else View.VISIBLE
        val sectionVisibility = if (enabled) View.VISIBLE else View.GONE
        binding.networkHeader.visibility = sectionVisibility
        binding.networkList.visibility = sectionVisibility
        binding.savedHeader.visibility = sectionVisibility
        binding.savedList.visibility = sectionVisibility
        // Clearing the caches here means later renders draw no rows until new scan and saved data
        // arrive.
        if (!enabled) {
            binding.scanHint.visibility = View.GONE
            binding.savedEmpty.visibility = View.GONE
            lastScanResults = emptyList()
            lastSavedNetworks = emptyList()
            savedSsids = emptySet()
        }
    }

    /**
     * The card shows only when the supplicant has COMPLETED, the network id is known and the SSID
     * is readable. An unknown-SSID placeholder becomes empty in currentSsid and so counts as not
     * connected.
     */
    private fun updateConnectionUi(wifiEnabled: Boolean) {
        val info = if (wifiEnabled) safeConnectionInfo() else null
        val ssid = currentSsid(info)
        val connected = info != null &&
            info.networkId != -1 &&
            info.supplicantState == SupplicantState.COMPLETED &&
            ssid.isNotEmpty()
        connectedSsid = if (connected) ssid else ""
        if (info != null && connected) {
            binding.connectedCard.visibility = View.VISIBLE
            binding.connectedCard.setTitle(ssid)
            val detail = buildList {
                add(getString(R.string.wifi_connected_label))
                val ip = wifiIpAddress(info)
                if (ip != "--") add("IP $ip")
                add(signalText(info.rssi))
            }
            binding.connectedCard.subTitle = detail.joinToString(" · ")
        } else {
            binding.connectedCard.visibility = View.GONE
        }
    }

    // endregion 广播与状态刷新

    // region 开关

    private fun changeWifiState(enable: Boolean) {
        // Turning the radio off cancels a pending connect poll first, so it does not run on to a
        // timeout.
        if (!enable) cancelConnectCheck()
        wifiExecutor.execute {
            try {
                @Suppress("DEPRECATION")
                wifiManager.setWifiEnabled(enable)
            } catch (_: Throwable) {
                // 由下一次状态校验处理。
            }
            // After WIFI_STATE_CHECK_DELAY_MS (800 ms) the real state is read. If it differs from
            // the request (for example, enable was true but the radio is still off), the switch is
            // reset and a failure toast is shown. refreshAll runs either way.
            mainHandler.postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                val actual = isWifiEnabled()
                if (actual != enable) {
                    binding.wifiSwitch.setSwitch(actual)
                    ToastUtil.show(
                        this@WifiSetActivity,
                        getString(
                            if (enable) R.string.wifi_switch_on_failed else R.string.wifi_switch_off_failed
                        )
                    )
                }
                refreshAll()
            }, WIFI_STATE_CHECK_DELAY_MS)
        }
    }

    /**
     * Any exception counts as disabled, so callers hide the Wi-Fi sections.
     */
    private fun isWifiEnabled(): Boolean = try {
        @Suppress("DEPRECATION")
        wifiManager.isWifiEnabled
    } catch (_: Throwable) {
        false
    }

    // endregion 开关

    // region 扫描

    private fun requestScan(userInitiated: Boolean) {
        // Checks run in order: radio on, then location permission, then no scan already running. A
        // missing permission shows a hint and asks once, and no scan starts.
        if (!isWifiEnabled()) return
        if (!hasLocationPermission()) {
            showScanHint(getString(R.string.wifi_scan_need_permission))
            requestLocationPermission()
            return
        }
        if (scanInFlight) return
        scanInFlight = true
        showScanHint(getString(R.string.wifi_scanning))
        // startScan and the scanResults read run one after the other on the worker, so the rows
        // may show earlier cached results until SCAN_RESULTS_AVAILABLE redraws them.
        wifiExecutor.execute {
            val started = try {
                @Suppress("DEPRECATION")
                wifiManager.startScan()
            } catch (_: Throwable) {
                false
            }
            val results = try {
                @Suppress("DEPRECATION")
                wifiManager.scanResults
            } catch (_: Throwable) {
                null
            }
            mainHandler.post {
                // The flag is cleared before the lifecycle check so it never stays set.
                scanInFlight = false
                if (isFinishing || isDestroyed) return@post
                // A null result means reading scan results threw, and it gets the permission hint.
                if (results == null) {
                    showScanHint(getString(R.string.wifi_scan_need_permission))
                    return@post
                }
                // When a scan the user started was refused and nothing is cached, the throttle
                // toast explains the empty list. Automatic scans stay silent.
                if (userInitiated && !started && results.isEmpty()) {
                    ToastUtil.shortShow(this, getString(R.string.wifi_scan_throttled))
                }
                renderScanResults(results)
            }
        }
    }

    /**
     * Unlike requestScan, this starts no scan, leaves scanInFlight alone and shows nothing on
     * failure.
     */
    private fun reloadScanResults() {
        if (!isWifiEnabled() || !hasLocationPermission()) return
        wifiExecutor.execute {
            val results = try {
                @Suppress("DEPRECATION")
                wifiManager.scanResults
            } catch (_: Throwable) {
                null
            }
            mainHandler.post {
                if (isFinishing || isDestroyed || results == null) return@post
                renderScanResults(results)
            }
        }
    }

    private fun renderScanResults(raw: List<ScanResult>) {
        // Blank SSIDs are dropped, each SSID keeps only its strongest entry, and the strongest
        // comes first. Example: "Lab" at -70 and -50 plus "Home" at -60 gives Lab(-50), then
        // Home(-60).
        val dedup = raw
            .filter { !it.SSID.isNullOrBlank() }
            .groupBy { it.SSID }
            .mapNotNull { (_, list) -> list.maxByOrNull { it.level } }
            .sortedByDescending { it.level }
        lastScanResults = dedup
        // With no networks, the hint depends on whether the GPS or the network location provider
        // is on.
        if (dedup.isEmpty()) {
            showScanHint(getString(if (isLocationServiceEnabled()) R.string.wifi_scan_empty else R.string.wifi_scan_need_location_service))
        } else {
            binding.scanHint.visibility = View.GONE
        }
        renderNetworkRows()
    }

    private fun renderNetworkRows() {
        // The list is cleared first, so a disabled radio or an empty cache leaves no rows.
        binding.networkList.removeAllViews()
        if (!isWifiEnabled() || lastScanResults.isEmpty()) return
        lastScanResults.forEach { result ->
            val item = FuncItemLayout(this).apply {
                setEndType(1)
                setTitle(result.SSID)
                subTitle = scanResultSubtitle(result)
                // Each row captures its own ScanResult, so a tap acts on the entry shown even
                // after the cache is replaced.
                setOnClickListener { onNetworkClicked(result) }
            }
            binding.networkList.addView(item, listItemLayoutParams())
        }
    }

    private fun showScanHint(text: String) {
        binding.scanHint.visibility = View.VISIBLE
        binding.scanHint.text = text
    }

    private fun scanResultSubtitle(result: ScanResult): String {
        val tags = mutableListOf<String>()
        // The connected tag takes the place of the saved tag. A saved WPA2 network at -60 reads
        // security label, medium signal text, saved label.
        if (result.SSID == connectedSsid) {
            tags.add(getString(R.string.wifi_connected_label))
        } else if (savedSsids.contains(result.SSID)) {
            tags.add(getString(R.string.wifi_saved_label))
        }
        return buildString {
            append(securityLabel(result))
            append(" · ")
            append(signalText(result.level))
            if (tags.isNotEmpty()) {
                append(" · ")
                append(tags.joinToString(" · "))
            }
        }
    }

    // endregion 扫描

    // region 已保存网络

    private fun loadSavedNetworks() {
        // Both a thrown Exception and a null list count as restricted.
        wifiExecutor.execute {
            val saved = try {
                @Suppress("DEPRECATION")
                wifiManager.configuredNetworks
            } catch (_: Exception) {
                null
            }
            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                savedNetworksRestricted = saved == null
                // Configurations store SSIDs quoted, so duplicates are found and sorted by the
                // unquoted form; the first of each duplicate is kept.
                lastSavedNetworks = (saved ?: emptyList())
                    .filter { !it.SSID.isNullOrBlank() }
                    .distinctBy { unquoteSsid(it.SSID) }
                    .sortedBy { unquoteSsid(it.SSID) }
                savedSsids = lastSavedNetworks.map { unquoteSsid(it.SSID) }.toSet()
                // Scan rows are redrawn too, because their saved tags read savedSsids.
                renderSavedRows()
                renderNetworkRows()
            }
        }
    }

    private fun renderSavedRows() {
        binding.savedList.removeAllViews()
        if (!isWifiEnabled()) {
            return
        }
        // With no saved networks, the empty text tells whether reading them was blocked or the
        // list is just empty.
        if (lastSavedNetworks.isEmpty()) {
            binding.savedEmpty.visibility = View.VISIBLE
            binding.savedEmpty.text = getString(
                if (savedNetworksRestricted) R.string.wifi_saved_restricted else R.string.wifi_saved_empty
            )
            return
        }
        binding.savedEmpty.visibility = View.GONE
        lastSavedNetworks.forEach { network ->
            val ssid = unquoteSsid(network.SSID)
            val item = FuncItemLayout(this).apply {
                setEndType(1)
                setTitle(ssid)
                subTitle = (
                    buildString {
                        append(
                            getString(
                                if (ssid == connectedSsid) R.string.wifi_connected_label
                                else R.string.wifi_saved_label
                            )
                        )
                        append(" · ")
                        append(getString(R.string.wifi_tap_to_forget))
                    }
                )
                // Every saved row, the connected one included, offers to forget that
                // configuration.
                setOnClickListener { showForgetDialog(network) }
            }
            binding.savedList.addView(item, listItemLayoutParams())
        }
    }

    // endregion 已保存网络

    // region 连接

    private fun onNetworkClicked(result: ScanResult) {
        if (!isWifiEnabled()) return
        val ssid = result.SSID ?: return
        // Tapping the connected network offers to disconnect. Open networks get a confirm dialog;
        // secured ones get a password dialog.
        if (ssid == connectedSsid) {
            showDisconnectDialog()
            return
        }
        val security = securityOf(result)
        if (security == WifiSecurity.OPEN) {
            VioDialog.Builder()
                .setTitle(getString(R.string.wifi_open_network_title))
                .setMessage(getString(R.string.wifi_open_network_message, ssid))
                .setPositiveButton(getString(R.string.wifi_connect)) { _, _ -> connectTo(result, null) }
                .setNegativeButton(getString(R.string.temon_admin_cancel), null)
                .show(supportFragmentManager)
            return
        }
        // A WEP network needs at least 5 characters, and a WPA or SAE one at least 8. Input is
        // capped at 64.
        val minLen = if (security == WifiSecurity.WEP) WEP_MIN_LENGTH else WPA_MIN_LENGTH
        VioDialog.Builder()
            .setTitle(getString(R.string.wifi_password_title))
            .setMessage(getString(R.string.wifi_password_message, ssid, securityLabel(result)))
            .setEdit(true)
            .setHint(getString(R.string.wifi_password_hint))
            .setInputType(
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            )
            .setMaxLength(MAX_PASSWORD_LENGTH)
            .setPositiveButtonAndDismissIf(getString(R.string.wifi_connect)) { _, input ->
                val value = input ?: ""
                // Short input only shows a toast and returns false. Otherwise connectTo starts and
                // the lambda returns true.
                if (value.length < minLen) {
                    ToastUtil.shortShow(
                        this,
                        getString(
                            if (security == WifiSecurity.WEP) R.string.wifi_password_too_short_wep else R.string.wifi_password_too_short_wpa
                        )
                    )
                    false
                } else {
                    connectTo(result, value)
                    true
                }
            }
            .setNegativeButton(getString(R.string.temon_admin_cancel), null)
            .show(supportFragmentManager)
    }

    private fun connectTo(result: ScanResult, password: String?) {
        val ssid = result.SSID ?: return
        // Any earlier poll is cancelled before connectingSsid is set, so only the newest attempt
        // is tracked.
        cancelConnectCheck()
        connectingSsid = ssid
        ToastUtil.shortShow(this, getString(R.string.wifi_connecting, ssid))
        wifiExecutor.execute {
            val error = performConnect(result, password)
            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                // A setup error ends the attempt at once. Otherwise the outcome is not yet known,
                // so polling starts and the saved list is reloaded to show the new entry.
                if (error != null) {
                    connectingSsid = null
                    ToastUtil.show(this, error)
                } else {
                    scheduleConnectResultCheck(ssid)
                    loadSavedNetworks()
                }
            }
        }
    }

    /** 后台线程执行：成功时返回 null，失败时返回错误信息。 */
    private fun performConnect(result: ScanResult, password: String?): String? {
        val ssid = result.SSID ?: return getString(R.string.wifi_connect_invalid)
        val security = securityOf(result)
        // Open uses no key management. WEP puts the quoted key in slot 0 and allows open and
        // shared auth. WPA sets a quoted pre-shared key.
        val config = WifiConfiguration().apply {
            SSID = quote(ssid)
            when (security) {
                WifiSecurity.OPEN -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                WifiSecurity.WEP -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    @Suppress("DEPRECATION")
                    allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                    @Suppress("DEPRECATION")
                    allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                    wepKeys[0] = quote(password ?: "")
                    wepTxKeyIndex = 0
                }
                WifiSecurity.WPA -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    preSharedKey = quote(password ?: "")
                }
            }
        }
        // 已有同 SSID 的配置时更新，否则新增。
        val existing = findConfiguredNetwork(ssid)
        // Reusing the saved networkId makes updateNetwork overwrite that entry instead of adding a
        // second one with the same SSID.
        if (existing != null) {
            config.networkId = existing.networkId
        }
        val networkId = try {
            if (existing != null) wifiManager.updateNetwork(config) else wifiManager.addNetwork(config)
        } catch (_: Throwable) {
            -1
        }
        // A negative id, whether returned by the framework or set by a caught exception, ends the
        // attempt with the generic failure text.
        if (networkId < 0) {
            return getString(R.string.wifi_connect_failed)
        }
        try {
            @Suppress("DEPRECATION")
            wifiManager.saveConfiguration()
        } catch (_: Throwable) {
            // 由连接校验处理。
        }
        // The current link is dropped before enableNetwork with true as its second argument, which
        // also disables the other configured networks.
        try {
            wifiManager.disconnect()
        } catch (_: Throwable) {
        }
        val enabled = try {
            wifiManager.enableNetwork(networkId, true)
        } catch (_: Throwable) {
            false
        }
        if (!enabled) {
            return getString(R.string.wifi_connect_failed)
        }
        // Returning null means only that the request was accepted. The real outcome comes from
        // scheduleConnectResultCheck or an authentication-error broadcast.
        try {
            wifiManager.reconnect()
        } catch (_: Throwable) {
        }
        return null
    }

    /**
     * Polls on the main thread every CONNECT_POLL_INTERVAL_MS (1.5 s). With CONNECT_TIMEOUT_MS at
     * 20 s, the run at about 21 s is the first past the limit and shows the timeout toast.
     */
    private fun scheduleConnectResultCheck(ssid: String) {
        cancelConnectCheck()
        // cancelConnectCheck cleared connectingSsid; the connection is still pending while polling.
        connectingSsid = ssid
        val startedAt = System.currentTimeMillis()
        val r = object : Runnable {
            override fun run() {
                if (isFinishing || isDestroyed) return
                // A match cancels the poll first, which clears connectingSsid, and then refreshes
                // every section.
                if (isConnectedTo(ssid)) {
                    cancelConnectCheck()
                    ToastUtil.shortShow(
                        this@WifiSetActivity, getString(R.string.wifi_connect_success, ssid)
                    )
                    refreshAll()
                    return
                }
                if (System.currentTimeMillis() - startedAt >= CONNECT_TIMEOUT_MS) {
                    cancelConnectCheck()
                    ToastUtil.show(this@WifiSetActivity, getString(R.string.wifi_connect_timeout))
                    return
                }
                // The runnable posts itself again. connectCheckRunnable still holds the same
                // object, so cancelConnectCheck can remove the pending repeat.
                mainHandler.postDelayed(this, CONNECT_POLL_INTERVAL_MS)
            }
        }
        connectCheckRunnable = r
        mainHandler.postDelayed(r, CONNECT_POLL_INTERVAL_MS)
    }

    private fun isConnectedTo(ssid: String): Boolean {
        // Same test as the connection card. forgetNetwork also calls it from the worker thread.
        val info = safeConnectionInfo() ?: return false
        return info.networkId != -1 &&
            info.supplicantState == SupplicantState.COMPLETED &&
            currentSsid(info) == ssid
    }

    private fun cancelConnectCheck() {
        // Works whether or not a poll is pending. It runs before each new attempt, on disconnect,
        // when switching off, when pausing and when destroyed.
        connectCheckRunnable?.let { mainHandler.removeCallbacks(it) }
        connectCheckRunnable = null
        connectingSsid = null
    }

    // endregion 连接

    // region 断开连接

    private fun showDisconnectDialog() {
        // The SSID is captured when the dialog opens, so confirming acts on that network even if
        // connectedSsid changes meanwhile.
        val ssid = connectedSsid
        if (ssid.isEmpty()) return
        VioDialog.Builder()
            .setTitle(getString(R.string.wifi_disconnect_title))
            .setMessage(getString(R.string.wifi_disconnect_message, ssid))
            .setPositiveButton(getString(R.string.wifi_disconnect)) { _, _ -> disconnectCurrent(ssid) }
            .setNegativeButton(getString(R.string.temon_admin_cancel), null)
            .show(supportFragmentManager)
    }

    private fun disconnectCurrent(ssid: String) {
        cancelConnectCheck()
        wifiExecutor.execute {
            try {
                wifiManager.disconnect()
            } catch (_: Throwable) {
            }
            // Waits DISCONNECT_CHECK_DELAY_MS (1.5 s), then reads the link state before refreshAll
            // rebuilds the screen, so the toast reflects that moment.
            mainHandler.postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                val stillConnected = isConnectedTo(ssid)
                refreshAll()
                if (stillConnected) {
                    ToastUtil.show(this, getString(R.string.wifi_disconnect_failed))
                } else {
                    ToastUtil.shortShow(this, getString(R.string.wifi_disconnect_success, ssid))
                }
            }, DISCONNECT_CHECK_DELAY_MS)
        }
    }

    // endregion 断开连接

    // region 删除已保存网络

    private fun showForgetDialog(network: WifiConfiguration) {
        val ssid = unquoteSsid(network.SSID)
        VioDialog.Builder()
            .setTitle(getString(R.string.wifi_forget_title))
            .setMessage(getString(R.string.wifi_forget_message, ssid))
            .setPositiveButton(getString(R.string.wifi_forget)) { _, _ -> forgetNetwork(network, ssid) }
            .setNegativeButton(getString(R.string.temon_admin_cancel), null)
            .show(supportFragmentManager)
    }

    private fun forgetNetwork(network: WifiConfiguration, ssid: String) {
        // Removal, saving and a possible disconnect run in one worker task, so their order is
        // fixed before the result is posted.
        wifiExecutor.execute {
            val removed = try {
                wifiManager.removeNetwork(network.networkId)
            } catch (_: Throwable) {
                false
            }
            try {
                @Suppress("DEPRECATION")
                wifiManager.saveConfiguration()
            } catch (_: Throwable) {
            }
            // Disconnects only if the removal succeeded and that SSID is still the active link.
            if (removed && isConnectedTo(ssid)) {
                try {
                    wifiManager.disconnect()
                } catch (_: Throwable) {
                }
            }
            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                if (removed) {
                    ToastUtil.shortShow(this, getString(R.string.wifi_forget_success, ssid))
                    refreshAll()
                } else {
                    ToastUtil.show(this, getString(R.string.wifi_forget_failed))
                }
            }
        }
    }

    // endregion 删除已保存网络

    // region 权限

    private fun hasLocationPermission(): Boolean {
        // Below API 23, permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermission() {
        // Runtime requests exist only from API 23, and the flag limits them to one per instance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || locationPermissionRequested) return
        locationPermissionRequested = true
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_LOCATION_PERMISSION,
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_LOCATION_PERMISSION) return
        // A grant starts a user-initiated scan at once; a denial keeps the hint.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestScan(userInitiated = true)
        } else {
            showScanHint(getString(R.string.wifi_scan_need_permission))
        }
    }

    /**
     * Only the GPS and network providers are checked. Any exception counts as enabled, which gives
     * the plain empty-scan text.
     */
    private fun isLocationServiceEnabled(): Boolean = try {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (_: Exception) {
        true
    }

    // endregion 权限

    private fun refreshAll() {
        // Called on resume and after switch, connect, disconnect and forget outcomes. Updating
        // state first clears the caches when the radio is off, before any scan or load is queued.
        updateWifiStateUi()
        if (isWifiEnabled()) {
            requestScan(userInitiated = false)
            loadSavedNetworks()
        }
    }

    // region 工具

    private fun safeConnectionInfo(): WifiInfo? = try {
        @Suppress("DEPRECATION")
        wifiManager.connectionInfo
    } catch (_: Throwable) {
        null
    }

    private fun currentSsid(info: WifiInfo?): String {
        // "\"Home\"" gives Home. A null info or an SSID equal to UNKNOWN_SSID gives empty, which
        // callers treat as not connected.
        return unquoteSsid(info?.ssid ?: return "").let { if (it == UNKNOWN_SSID) "" else it }
    }

    /**
     * Matches on the unquoted SSID. A failed read returns null, so performConnect adds a new
     * configuration.
     */
    private fun findConfiguredNetwork(ssid: String): WifiConfiguration? = try {
        @Suppress("DEPRECATION")
        wifiManager.configuredNetworks
            ?.firstOrNull { unquoteSsid(it.SSID) == ssid }
    } catch (_: Exception) {
        null
    }

    private fun securityOf(result: ScanResult): WifiSecurity {
        // WEP is tested before WPA and SAE. Missing capabilities or neither mark means OPEN, so
        // "[WPA2-PSK-CCMP][ESS]" and "[SAE]" both give WPA.
        val capabilities = result.capabilities ?: return WifiSecurity.OPEN
        return when {
            capabilities.contains("WEP", ignoreCase = true) -> WifiSecurity.WEP
            capabilities.contains("WPA", ignoreCase = true) ||
                capabilities.contains("SAE", ignoreCase = true) -> WifiSecurity.WPA
            else -> WifiSecurity.OPEN
        }
    }

    private fun securityLabel(result: ScanResult): String {
        val capabilities = result.capabilities ?: ""
        return when {
            // Order matters: "[WPA2-PSK][SAE]" is labelled WPA3, and WPA2 is tested before WPA
            // because "WPA2" also contains "WPA".
            capabilities.contains("SAE", ignoreCase = true) -> "WPA3"
            capabilities.contains("WPA2", ignoreCase = true) -> "WPA2"
            capabilities.contains("WPA", ignoreCase = true) -> "WPA"
            capabilities.contains("WEP", ignoreCase = true) -> "WEP"
            else -> getString(R.string.wifi_security_open)
        }
    }

    private fun signalText(rssi: Int): String = getString(
        when {
            // Bounds are inclusive: -55 is strong, -60 medium, -80 weak and -90 very weak.
            rssi >= -55 -> R.string.wifi_signal_strong
            rssi >= -70 -> R.string.wifi_signal_medium
            rssi >= -85 -> R.string.wifi_signal_weak
            else -> R.string.wifi_signal_very_weak
        }
    )

    /** [WifiInfo.getIpAddress] 的小端 int 转点分十进制字符串。 */
    private fun wifiIpAddress(info: WifiInfo?): String {
        @Suppress("DEPRECATION")
        val ipInt = info?.ipAddress ?: 0
        if (ipInt == 0) return "--"
        return "${ipInt and 0xFF}.${(ipInt shr 8) and 0xFF}.${(ipInt shr 16) and 0xFF}.${(ipInt shr 24) and 0xFF}"
    }

    /**
     * The text is wrapped in double quotes as is; the quoted form has no escapes. For example, a"b
     * becomes "a"b".
     */
    private fun quote(s: String): String = "\"" + s + "\""

    private fun unquoteSsid(s: String?): String {
        // Strips one pair of surrounding quotes. A lone quote (length 1) or unquoted text comes
        // back unchanged, and null or empty gives empty.
        if (s.isNullOrEmpty()) return ""
        return if (s.length >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s.substring(1, s.length - 1)
        } else s
    }

    private fun listItemLayoutParams(): LinearLayout.LayoutParams {
        // Rows are full width with a 1 dp top margin turned into whole pixels, for example 2 px at
        // density 2.0 and 1 px at 1.5.
        val density = resources.displayMetrics.density
        return LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = (1f * density).toInt() }
    }

    // endregion 工具

    private companion object {
        /**
         * Matched in onRequestPermissionsResult.
         */
        const val REQUEST_LOCATION_PERMISSION = 1001
        /**
         * currentSsid maps an SSID equal to this text to empty.
         */
        const val UNKNOWN_SSID = "<unknown ssid>"
        const val WIFI_STATE_CHECK_DELAY_MS = 800L
        const val DISCONNECT_CHECK_DELAY_MS = 1500L
        const val CONNECT_POLL_INTERVAL_MS = 1500L
        const val CONNECT_TIMEOUT_MS = 20_000L
        const val MAX_PASSWORD_LENGTH = 64
        const val WPA_MIN_LENGTH = 8
        const val WEP_MIN_LENGTH = 5
    }
}
