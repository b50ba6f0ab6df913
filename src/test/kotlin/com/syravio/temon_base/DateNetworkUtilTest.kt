package com.syravio.temon_base

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.helper.util.DateUtil
import com.syravio.temon_base.helper.util.NetworkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@Suppress("DEPRECATION")
class DateNetworkUtilTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun dayBoundsParseAndBadTextGivesZero() {
        val start = DateUtil.dateStrToTime("2024-03-05 00:00:00", DateUtil.FORMAT_NORMAL)
        val end = DateUtil.dateStrToTime("2024-03-05 23:59:59", DateUtil.FORMAT_NORMAL)
        assertEquals(day - 1000, end - start)
        assertEquals("2024-03-05 23:59:59", DateUtil.parseTime(end, DateUtil.FORMAT_NORMAL))
        assertEquals(0L, DateUtil.dateStrToTime("not a date", DateUtil.FORMAT_NORMAL))
    }

    private val day = 24L * 3600 * 1000

    private fun activeNetwork(type: Int, subtype: Int, connected: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, type, subtype, true, connected))
    }

    @Test
    fun networkTypeBranches() {
        activeNetwork(ConnectivityManager.TYPE_WIFI, 0, true)
        assertTrue(NetworkUtils.isNetworkConnected(app))
        assertEquals(NetworkUtils.TYPE_WIFI, NetworkUtils.getNetWorkType(app))
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true)
        assertEquals(NetworkUtils.TYPE_MOBILE_SLOW, NetworkUtils.getNetWorkType(app))
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true)
        assertEquals(NetworkUtils.TYPE_MOBILE_FAST, NetworkUtils.getNetWorkType(app))
        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, false)
        assertFalse(NetworkUtils.isNetworkConnected(app))
        assertEquals(NetworkUtils.TYPE_OTHER, NetworkUtils.getNetWorkType(app))
    }
}
