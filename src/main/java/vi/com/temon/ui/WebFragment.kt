/*
 * Hosts a web storefront in a WebView and connects it to vending through the presenter. A JsBridge
 * is exposed to page JavaScript as "AndroidBridge", and its callback passes a channel number and
 * an order number to showSpring, which wraps the channel in a Channel and calls
 * presenter.startCheck. The presenter reports back through inventoryChange, springResult and
 * testVendResult, which call JavaScript functions in the page or show toasts. A debug panel is
 * shown only when the presenter reports a test environment, and it lets a tester load any URL or
 * start a vend on a typed channel number.
 */
package vi.com.temon.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import bridge.JsBridge
import com.syravio.temon_base.base.BaseFragment
import com.syravio.temon_base.helper.ext.showToast
import com.syravio.temon_base.model.bean.Channel
import org.koin.core.component.inject
import vending.VendTaskManager
import vi.com.temon.contract.ProductContract
import vi.com.temon.databinding.FragmentWebBinding
import vi.com.temon.presenter.ProductPresenter

class WebFragment : BaseFragment<ProductContract.View, ProductPresenter, FragmentWebBinding>(),
    ProductContract.View {

    override val presenter: ProductPresenter by inject()
    /**
     * Only a header click changes this flag. It starts true, so the panel content is open on first
     * display, and the flag keeps its value across initDebugTools calls.
     */
    private var isDebugToolsExpanded = true

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentWebBinding {
        return FragmentWebBinding.inflate(inflater, container, false)
    }

    override fun initEventAndData() {
        // The WebView is set up before loadPage so that its settings, the bridge and the clients
        // are already in place for the first page load.
        initWebView()
        initDebugTools()
        initClick()
        loadPage(DEFAULT_HOME_URL)
    }

    override fun updateUI() {
        // Re-running initDebugTools makes the panel's visibility follow the presenter's current
        // environment.
        initDebugTools()
    }



    private fun initClick() {
        binding.mLayoutDebugHeader.setOnClickListener {
            isDebugToolsExpanded = !isDebugToolsExpanded
            updateDebugToolsExpansion()
        }
        binding.mBtnJumpTest.setOnClickListener {
            // Null text becomes an empty string, and after trim a field holding only spaces is
            // also treated as empty.
            val url = binding.mEtTestUrl.text?.toString()?.trim().orEmpty()
            if (url.isEmpty()) {
                showToast("请输入测试 URL")
                return@setOnClickListener
            }
            loadPage(normalizeUrl(url))
        }
        binding.mEtTestUrl.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                binding.mBtnJumpTest.performClick()
                true
            } else {
                false
            }
        }
        binding.mBtnTestVend.setOnClickListener {
            // toIntOrNull rejects text that is not a number and numbers beyond Int range. For
            // example, "12a" or "99999999999" both give null, which shows the toast.
            val channelNo = binding.mEtTestChannel.text?.toString()?.trim()?.toIntOrNull()
            if (channelNo == null) {
                showToast("请输入有效货道号")
                return@setOnClickListener
            }
            // The test button refuses to start a vend while VendTaskManager reports one in
            // progress.
            if(VendTaskManager.Companion.isVending()) {
                showToast("已有出货任务正在执行")
                return@setOnClickListener
            }
            // The order number is the prefix followed by the current epoch milliseconds.
            val orderNo = "TEST_VEND_${System.currentTimeMillis()}"
            showSpring(channelNo, orderNo)
            // The button stays disabled until springResult or testVendResult turns it back on.
            binding.mBtnTestVend.isEnabled = false
        }
        binding.mEtTestChannel.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                binding.mBtnTestVend.performClick()
                true
            } else {
                false
            }
        }
    }

    /**
     * 进入前台时刷新调试工具显示
     */
    override fun onResume() {
        super.onResume()
        initDebugTools()
    }

    /**
     * 初始化调试工具，仅测试环境可见，并填充默认 URL。
     */
    private fun initDebugTools() {
        // In a test environment the URL field is filled only when blank, so a URL the tester typed
        // survives onResume and updateUI. Outside a test environment the field is cleared.
        val isTestEnv = presenter.isTestEnvironment()
        binding.mLayoutDebug.visibility = if (isTestEnv) View.VISIBLE else View.GONE
        if (isTestEnv) {
            if (binding.mEtTestUrl.text.isNullOrBlank()) {
                binding.mEtTestUrl.setText(DEFAULT_TEST_URL)
            }
        } else {
            binding.mEtTestUrl.setText("")
        }
        // The content area's visibility is separate from mLayoutDebug, so the saved expansion
        // state has to be applied again here.
        updateDebugToolsExpansion()
    }

    /**
     * 初始化 WebView，设置缓存、交互与桥接。
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        binding.webView.apply {
            // Returning true consumes the long click, so the WebView's default long-press handling
            // does not run.
            setOnLongClickListener { true }
            settings.apply {
                // 设置布局算法为窄列（适合移动端）
                layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
                // 设置文本编码为 UTF-8
                defaultTextEncodingName = "utf-8"
                // 启用 DOM 存储（sessionStorage/localStorage）
                domStorageEnabled = true
                // 不使用缓存
                cacheMode = WebSettings.LOAD_NO_CACHE
                // 启用 JavaScript
                javaScriptEnabled = true
                // 允许 JavaScript 自动打开新窗口
                javaScriptCanOpenWindowsAutomatically = true
                // 启用文件访问
                allowFileAccess = true
                // 启用内容访问
                allowContentAccess = true
                // 使用宽视口（自适应移动端屏幕）
                useWideViewPort = true
                // 启用概览模式（自动缩放到适合屏幕）
                loadWithOverviewMode = true
                // 自动加载图片
                loadsImagesAutomatically = true
                // 支持缩放
                setSupportZoom(true)
                // 显示缩放控件
                builtInZoomControls = true
                // 不显示缩放按钮
                displayZoomControls = false

                // 混合内容模式（HTTPS 页面可加载 HTTP 图片，不加载 HTTP 脚本）
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                }

                // 不阻止网络图片加载
                blockNetworkImage = false
            }
            // The callback given to JsBridge sends page-initiated vends through showSpring, the
            // same path the debug vend button uses.
            addJavascriptInterface(JsBridge(
                requireContext(),
                binding.webView
            ){
                    channelNo, orderNo ->

                showSpring(channelNo, orderNo)
            }, "AndroidBridge")
            webViewClient = object : WebViewClient() {

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {

                    // Returning false lets the WebView load every navigation itself instead of
                    // passing it elsewhere.
                    return false
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // After each page finishes loading, text selection on the body is turned off.
                    // Together with the consumed long click, this stops users from selecting page
                    // content.
                    view?.loadUrl("javascript:(function() { document.body.style.userSelect = 'none'; })()")

                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)

                }
            }
            webChromeClient = object : WebChromeClient() {

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)

                }

            }
        }
    }

    /**
     * 加载指定 URL
     */
    private fun loadPage(url: String) {
        binding.webView.loadUrl(url)
    }

    /**
     * 规范化输入的 URL（自动补全协议）
     */
    private fun normalizeUrl(rawUrl: String): String {
        return if (rawUrl.startsWith("http://", ignoreCase = true) ||
                rawUrl.startsWith("https://", ignoreCase = true)
            ) {
                rawUrl
            } else {
                "https://$rawUrl"
            }
        }

        /**
         * 通知网页库存已变更
         */
        private fun noticeInventoryChange() {
            // This calls the page-level function inventoryChange(). Its return value goes to an
            // empty callback and is ignored.
            binding.webView.evaluateJavascript("javascript:inventoryChange()") {}
        }

        /**
         * 通知网页出货结果
         *
         * @param channelNo 货道号
         * @param resultCode 出货结果码
         */
        private fun noticeSpringResult(channelNo: Int, resultCode: Int) {
            // Both numbers are placed directly into the script. For example, channel 3 with result
            // 0 runs openResult(3,0).
            binding.webView.evaluateJavascript(
                "javascript:openResult($channelNo,$resultCode)"
            ) {}
        }

    private fun showSpring(channelNo:Int,orderNo:String) {
        // Only the channel number is set on the new Channel; all its other fields keep their
        // defaults.
        val channel = Channel()
        channel.no = channelNo
        presenter.startCheck(channel, orderNo)
    }

    override fun inventoryChange() {
        noticeInventoryChange()
    }

    override fun springResult(channelNo: Int, resultCode: Int) {
        noticeSpringResult(channelNo, resultCode)
        // The test button is re-enabled on every spring result, including results for vends
        // started from the page.
        binding.mBtnTestVend.isEnabled = true
    }

    private fun updateDebugToolsExpansion() {
        // Only the content area collapses; the header stays visible so the panel can be opened
        // again.
        binding.mLayoutDebugContent.visibility =
            if (isDebugToolsExpanded) View.VISIBLE else View.GONE
        binding.mTvDebugToggle.text = if (isDebugToolsExpanded) "收起" else "展开"
        binding.mLayoutDebugHeader.contentDescription = if (isDebugToolsExpanded) "收起测试工具" else "展开测试工具"
    }

    override fun testVendResult(channelNo: Int, success: Boolean, resultCode: Int, message: String?) {
        binding.mBtnTestVend.isEnabled = true
        val resultMessage = if (success) {
            "货道 $channelNo：出货成功（结果码 $resultCode）"
        } else {
            // The failure detail is added after a full-width comma only when the message is not
            // blank. For example, channel 5, code 2 and a null message give "货道 5：出货失败（错误码 2）".
            val detail = message?.takeIf { it.isNotBlank() }?.let { "，$it" } ?: ""
            "货道 $channelNo：出货失败（错误码 $resultCode$detail）"
        }
        showToast(resultMessage)
    }

    companion object {
        /**
         * DEFAULT_TEST_URL fills the debug URL field, while DEFAULT_HOME_URL is the page loaded at
         * start.
         */
        private const val DEFAULT_TEST_URL = "https://mall-uat.example/"
        private const val DEFAULT_HOME_URL = "https://mall.example/"
    }
}
