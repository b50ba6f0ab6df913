package unnamed

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.helper.util.DeviceLogCaptureFilter
import com.syravio.temon_base.helper.util.DeviceLogCaptureInterceptor
import com.syravio.temon_base.model.bean.DeviceLogCategory
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** InsightLogger records reach the engine's log files; network records only while a capture names them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoggingTest {
    @Test
    fun recordsGoToTheNormalLogFileFilteredByCapture() {
        val app: Context = ApplicationProvider.getApplicationContext()
        val dir = File(app.filesDir, "andinsight/logs/normal")
        LogInitializer.configure(app) {
            it.copy(interceptors = listOf(DeviceLogCaptureInterceptor), fileLevels = setOf(LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR))
        }
        fun written(): String {
            AndInsight.flush()
            return dir.listFiles().orEmpty().joinToString("") { it.readText() }
        }
        InsightLogger.warn("Vend", "channel 12 jammed")
        InsightLogger.info("[NETWORK][HTTP]", "--> GET hidden")
        DeviceLogCaptureFilter.start(setOf(DeviceLogCategory.NETWORK))
        InsightLogger.info("[NETWORK][HTTP]", "--> GET captured")
        DeviceLogCaptureFilter.stop()
        AndInsight.enablePersistence(false)
        InsightLogger.error("Vend", "while clearing")
        AndInsight.enablePersistence(true)

        val text = written()
        assertTrue(text.contains("WARN | ") && text.contains("| Vend | channel 12 jammed"))
        assertTrue(text.contains("--> GET captured"))
        assertFalse(text.contains("--> GET hidden"))
        assertFalse(text.contains("while clearing"))
    }
}
