package vi.com.temon.ui

import android.view.KeyEvent
import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.model.bean.ADBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorActivityTest {
    @After
    fun close() = CustomerKit.closeAll()

    @Test
    fun kioskErrorScreenSwallowsBack() {
        val screen = CustomerKit.open<ErrorActivity>(ARouter.getInstance().build("/main/error")).get()
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
    }

    @Test
    fun routerJsonServiceIsTheGsonProvider() {
        val json = ARouter.getInstance().navigation(SerializationService::class.java)
        val back = json.json2Object(json.object2Json(ADBean(path = "p", position = 2)), ADBean::class.java)
        assertEquals(2, back.position)
    }
}
