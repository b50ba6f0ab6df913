package bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * The object the web template's page calls as `window.AndroidBridge`. `vend(channelNo, orderNo)`
 * hands the request to [onVend] on the main thread, where WebFragment starts it on the vend
 * engine; the engine's result reaches the page through `openResult(ch, code)`.
 * Written from its caller, WebFragment.
 */
class JsBridge(
    private val context: Context,
    private val webView: WebView,
    private val onVend: (Int, String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun vend(channelNo: Int, orderNo: String?) {
        val order = orderNo?.takeIf { it.isNotBlank() } ?: "WEB_${System.currentTimeMillis()}"
        main.post { onVend(channelNo, order) }
    }
}
