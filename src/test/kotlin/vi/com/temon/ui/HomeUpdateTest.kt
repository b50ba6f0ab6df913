package vi.com.temon.ui

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.widget.TextView
import com.syravio.temon_base.component.MqttConnectProfileManager
import com.syravio.temon_base.component.MqttManager
import com.syravio.temon_base.model.bean.MqttConnectProfileBean
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import com.syravio.temon_base.update.TemonUpdateActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import standin.PlatformStandIn
import unnamed.StoragePaths
import vi.com.temon.Launcher
import java.io.File

/**
 * The platform's update command (AGA over mosquitto) reaches the home, which opens the
 * update page: it downloads the APK from the platform stand-in, counts down and hands it to the installer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class HomeUpdateTest {
    private val imei = "860000000000718"
    private val broker = CustomerKit.Broker().start()
    private val platform = PlatformStandIn(port = 0, mqttPort = broker.port).start()

    @After
    fun tearDown() {
        CustomerKit.closeAll()
        MqttManager.disconnect()
        MqttConnectProfileManager.clearProfile()
        platform.stop()
        broker.stop()
    }

    private fun signed(pkg: String, version: Int, info: PackageInfo = PackageInfo()) = info.apply {
        packageName = pkg
        longVersionCode = version.toLong()
        signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("a1b2c3"))) }
    }

    @Test
    fun updateCommandDownloadsCountsDownAndHandsTheApkToTheInstaller() {
        GlobalContext.get().get<BasePreferencesHelper>().mqttConnectProfile = MqttConnectProfileBean().apply {
            mqttUrl = "tcp://127.0.0.1:${broker.port}"; clientId = "dev_$imei"; username = imei; password = "pw"
            pubTopic = "temon/$imei/up"; subTopic = "temon/$imei/down"
        }
        val launch = Launcher.start().get()
        assertTrue(Launcher.idleUntil { launch.isFinishing })
        val app = shadowOf(launch.application)
        Launcher.startNext(app.nextStartedActivity)
        assertTrue(waitReal(20) { MqttManager.getConnectionState() == MqttManager.ConnectionState.CONNECTED })

        // version 2 of this app (installed: 1) lies on the platform
        val apk = ByteArray(40_000) { (it % 251).toByte() }
        platform.upFiles += File(platform.storeDir, "temon-2.apk").apply { writeBytes(apk) }
        val pm = shadowOf(launch.packageManager)
        signed(launch.packageName, 1, pm.getInternalMutablePackageInfo(launch.packageName))
        val path = "${StoragePaths.versionDir}/temon_v2.apk"
        pm.setPackageArchiveInfo(path, signed(launch.packageName, 2))
        while (app.nextStartedActivity != null) Unit

        assertTrue(platform.publishToDevice(imei,
            """{"cmd":"AGA","vsNo":2,"vsName":"Temon-2","url":"${platform.baseUrl}files/temon-2.apk"}"""))
        assertTrue(waitReal(10) { app.peekNextStartedActivity() != null })
        val update = Launcher.startNext(app.nextStartedActivity) as TemonUpdateActivity
        val countdown = update.findViewById<TextView>(com.syravio.temon_base.R.id.cancelButton)
        fun secondsLeft() = countdown.text.toString().removeSuffix("s").toInt()
        val first = secondsLeft()
        assertTrue(first in 590..600)
        Launcher.idle(3_000)
        assertTrue(secondsLeft() < first)

        var installer: Intent? = null
        assertTrue(waitReal(30) { app.nextStartedActivity.also { installer = it } != null })
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        assertArrayEquals(apk, File(path).readBytes())
    }
}
