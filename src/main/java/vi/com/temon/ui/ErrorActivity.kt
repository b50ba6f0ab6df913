/*
 * Error screen at /main/error that sets no layout and blocks leaving by key. Events that
 * KioskKeyGuard flags are logged and consumed in dispatchKeyEvent, so they never reach onKeyDown.
 * onBackPressed does nothing, and onKeyDown consumes KEYCODE_BACK.
 */
package vi.com.temon.ui

import android.os.Bundle
import android.view.KeyEvent

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.android.arouter.facade.annotation.Route
import com.syravio.temon_base.helper.util.KioskKeyGuard
import com.syravio.temon_base.helper.util.Logger

@Route(path = "/main/error")
class ErrorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (KioskKeyGuard.shouldIntercept(event)) {
            Logger.i("KioskKeyGuard", "拦截系统按键：" + KioskKeyGuard.keyName(event))
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The body is empty, so the default finish on back never runs.
     */
    override fun onBackPressed() {
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
