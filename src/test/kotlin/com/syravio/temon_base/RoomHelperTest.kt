package com.syravio.temon_base

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_base.helper.util.DateUtil
import com.syravio.temon_base.model.bean.LogRecordBean
import com.syravio.temon_base.model.bean.UserBean
import com.syravio.temon_base.model.db.DBHelper
import com.syravio.temon_base.model.db.RoomHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Room queries the log, record-cleanup and login jobs run, through DBHelper as Koin binds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomHelperTest {
    private val db: DBHelper = RoomHelper(ApplicationProvider.getApplicationContext<Context>())
    private val day = 24L * 3600 * 1000

    private fun log(time: Long, details: String) =
        db.addLogRecord(LogRecordBean().apply { this.time = time; this.details = details })

    @Test
    fun logSearchByDayAndKeyThenCleanupByAge() {
        db.removeAllLogRecord()
        val now = DateUtil.getCurrentTime()
        log(now, "door open")
        log(now - 1, "temperature high")
        log(now - 3 * day, "door open")
        val today = DateUtil.getCurrentDate(DateUtil.FORMAT_DATE)

        assertEquals(listOf(now), db.searchLogRecord(today, "door").map { it.time })
        // no date and no key: everything, newest first
        assertEquals(listOf(now, now - 1, now - 3 * day), db.searchLogRecord("", null).map { it.time })

        db.removeOverTimeLogRecord(2)
        assertEquals(2, db.searchLogRecord("", null).size)
    }

    @Test
    fun loginStoresHashAndChecksIt() {
        db.deleteAllUser()
        db.addUser(UserBean().apply { name = "admin"; pwd = "1234"; time = 1 })
        assertFalse(db.getAllUser().single().pwd == "1234")
        assertTrue(db.userExist("admin", "1234"))
        assertFalse(db.userExist("admin", "4321"))
        assertFalse(db.userExist("guest", "1234"))
    }
}
