package com.syravio.temon_base.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.sun.net.httpserver.HttpServer
import com.syravio.temon_base.model.bean.AGA
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import unnamed.StoragePaths
import unnamed.UpgradeRequest

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TemonUpdateDialogTest {

    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
    }

    private fun signed(pkg: String, version: Int, info: PackageInfo = PackageInfo()) = info.apply {
        packageName = pkg
        longVersionCode = version.toLong()
        signingInfo = SigningInfo().also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("a1b2c3")))
        }
    }

    private val apk = ByteArray(50_000) { (it % 251).toByte() }
    private val path get() = "${StoragePaths.versionDir}/temon_v7.apk"

    /** Serves [apk] locally, opens the update dialog for version 7 (the downloaded archive reports [archiveVersion]), then [check]s it. */
    private fun update(archiveVersion: Int, check: (Host, TemonUpdateDialog) -> Unit) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/temon.apk") { ex ->
            ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else apk.size.toLong())
            if (ex.requestMethod != "HEAD") ex.responseBody.write(apk)
            ex.close()
        }
        server.start()
        try {
            val host = Robolectric.buildActivity(Host::class.java).setup().get()
            val pm = shadowOf(host.packageManager)
            signed(host.packageName, 6, pm.getInternalMutablePackageInfo(host.packageName))
            pm.setPackageArchiveInfo(path, signed(host.packageName, archiveVersion))
            pm.setCanRequestPackageInstalls(true)

            val info = AGA().apply { vsNo = 7; vsName = "temon-7"; url = "http://127.0.0.1:${server.address.port}/temon.apk" }
            val dialog = TemonUpdateDialog.newInstance(UpgradeRequest(info, "temon", 30, 0L))
            dialog.show(host.supportFragmentManager, "update")
            shadowOf(Looper.getMainLooper()).idle()
            check(host, dialog)
        } finally {
            server.stop(0)
        }
    }

    private fun runUntil(done: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun updateDownloadsCountsDownAndHandsTheApkToTheInstaller() = update(7) { host, dialog ->
        fun secondsLeft() = dialog.binding.countdownButton.text.toString().removeSuffix("s").toInt()
        val firstShown = secondsLeft()
        assertTrue(firstShown in 29..30)

        var started: Intent? = null
        runUntil { shadowOf(host).nextStartedActivity.also { started = it } != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        assertEquals("vi.com.temon.temon_base.fileprovider", started!!.data!!.authority)
        assertArrayEquals(apk, File(path).readBytes())
        assertTrue(dialog.binding.installButton.visibility == android.view.View.VISIBLE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(secondsLeft() < firstShown)
    }

    /** A package whose version is not the one the server announced is deleted, never installed. */
    @Test
    fun packageWithAnotherVersionIsDeletedNotInstalled() = update(9) { host, dialog ->
        runUntil { !dialog.isAdded }
        assertFalse(dialog.isAdded)
        assertFalse(File(path).exists())
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
