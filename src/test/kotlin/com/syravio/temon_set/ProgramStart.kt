package com.syravio.temon_set

import androidx.test.core.app.ApplicationProvider
import com.syravio.temon_mainboard.di.TemonMainBoardRuntime
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import unnamed.TemonBaseRuntime
import vi.com.temon.app.App

/**
 * The program's own start (App -> TemonBaseRuntime -> Koin) around each test. The runtime starts
 * once per JVM (a static flag) while other tests start and stop Koin themselves, so: start it again
 * when an earlier test stopped Koin, and stop it afterwards so later tests begin without it.
 */
class ProgramStart : ExternalResource() {
    private val initialized = TemonBaseRuntime::class.java.getDeclaredField("initialized").apply { isAccessible = true }

    override fun before() {
        if (GlobalContext.getOrNull() != null) return
        initialized.setBoolean(null, false)
        ApplicationProvider.getApplicationContext<App>().onCreate()
    }

    override fun after() {
        TemonMainBoardRuntime.shutdown()
        runCatching { stopKoin() }
        initialized.setBoolean(null, false)
    }
}
