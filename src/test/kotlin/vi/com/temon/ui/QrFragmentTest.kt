package vi.com.temon.ui

import android.graphics.Bitmap
import com.syravio.temon_base.helper.util.RxBus
import com.syravio.temon_base.model.bean.EventBean
import com.syravio.temon_base.model.bean.EventEnum
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vi.com.temon.Launcher
import vi.com.temon.databinding.FragmentQrBinding

/** QR template: a device push (MQTT ACB) is stored and its QR picture is shown. */
@RunWith(RobolectricTestRunner::class)
class QrFragmentTest {
    @Test
    fun devicePushShowsItsQr() {
        val qr = File(RuntimeEnvironment.getApplication().cacheDir, "qr.png")
        qr.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val (_, page) = TemplateHost.host(QrFragment())
        val image = FragmentQrBinding.bind(page.requireView()).mIvPageQr

        RxBus.post(EventBean(EventEnum.MQTT_DATA).apply { tag = "ACB"; `object` = """{"qr":"${qr.absolutePath}"}""" })
        assertTrue(Launcher.idleUntil { image.drawable != null })
        assertEquals(qr.absolutePath, TemplateHost.prefs.device?.qr)
    }
}
