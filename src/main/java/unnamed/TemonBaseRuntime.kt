/*
 * Sets up and tears down the app-wide runtime: logging, device info, log storage, screen
 * adaptation, Koin, the router and UI helpers. initialize runs its setup at most once under a
 * shared lock, and if any step throws it stops Koin and the serial log recorder before rethrowing.
 * release is also one-shot: it marks the runtime as releasing, then runs each teardown task in
 * turn, logging failures without stopping. initialized, releasing and currentApplication are the
 * state both paths share.
 */
package unnamed

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import com.alibaba.android.arouter.launcher.ARouter
import com.syravio.temon_base.component.MessageUtil
import com.syravio.temon_base.helper.serial.DeviceSerialLogRecorder
import com.syravio.temon_base.helper.util.ActivityManager
import com.syravio.temon_base.helper.util.AppReturnGuard
import com.syravio.temon_base.helper.util.DeviceLogCaptureInterceptor
import com.syravio.temon_base.helper.util.DeviceUtil
import com.syravio.temon_base.helper.util.Logger
import com.syravio.temon_base.helper.util.ScreenAdaptationUtil
import com.syravio.temon_base.service.AppReturnGuardService
import com.syravio.temon_base.widget.LogView
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import java.io.File

/**
 * Stateful runtime entry.
 */
internal object TemonBaseRuntime {

    /**
     * Guards the check-and-set of initialized and releasing so concurrent initialize and release
     * calls see consistent flags.
     */
    private val lock = Any()
    /**
     * Set only after every setup step succeeds and never cleared, so every later initialize
     * returns false, even after release.
     */
    @Volatile private var initialized = false
    @Volatile private var currentApplication: Application? = null
    /**
     * Set by the first release so a second call returns early; initialize resets it only while
     * initialized is still false.
     */
    @Volatile private var releasing = false

    @JvmStatic
    fun initialize(application: Application, config: TemonBaseRuntimeConfig): Boolean {
        // Captured before startKoin so rollback leaves a Koin container it found already running
        // untouched.
        var outerKoinWasRunning = false
        // True only once startKoin returns; rollback also stops Koin when it is running but this
        // is false, which covers a startKoin that threw after starting.
        var koinStartedByRuntime = false
        return initOnce(
            initializer = {
                currentApplication = application
                releasing = false
                outerKoinWasRunning = GlobalContext.getOrNull() != null

                Logger.init(config.buildTest)
                DeviceUtil.init(application)
                initLogStorage(application, config.debug)
                DeviceSerialLogRecorder.start()
                ScreenAdaptationUtil.init(application, config.designWidthDp)

                startKoin {
                    androidContext(application)
                    // AppModule comes first, followed by any modules the caller supplies through
                    // config.
                    modules(listOf(AppModule.module) + config.extraKoinModules)
                }
                koinStartedByRuntime = true

                LogView.setOnUserCloseListener(TestModeResetter)

                if (config.initializeRouter) {
                    // Router log output and debug mode are enabled only when both initializeRouter
                    // and debug are set.
                    if (config.debug) {
                        ARouter.openLog()
                        ARouter.openDebug()
                    }
                    ARouter.init(application)
                }

                MessageUtil.init(application)
                ActivityManager.init(application)
                AppReturnGuard.init(application)
            },
            rollback = {
                if (!outerKoinWasRunning && (koinStartedByRuntime || GlobalContext.getOrNull() != null)) {
                    // A failing stopKoin is ignored so the rest of the rollback still runs.
                    runCatching { stopKoin() }
                }
                runCatching { DeviceSerialLogRecorder.stop() }
                currentApplication = null
                releasing = false
            },
        )
    }

    @JvmStatic
    fun release() {
        // Only the flag check and set run under the lock; the teardown tasks run outside it, using
        // the Application captured here.
        val application = synchronized(lock) {
            // Returns without doing anything if setup never finished or a release has already
            // started.
            if (!initialized || releasing) return
            releasing = true
            currentApplication
        }
        // Tasks run in list order, MQTT first and return guard last; a failure is logged and the
        // next task still runs.
        releaseAll(
            listOf(
                "MQTT" to MqttDisconnectTask,
                "mainboard" to RootServiceStopper,
                "auxiliary serial" to AuxiliarySerialDisconnectTask,
                "return guard" to { stopReturnGuard(application) },
            ),
        )
    }

    @JvmStatic
    fun startReturnGuard(context: Context) {
        AppReturnGuard.enableGuard()
        AppReturnGuardService.start(context)
    }

    @JvmStatic
    fun stopReturnGuard(context: Context?) {
        AppReturnGuard.disableGuard()
        // With a null context only the guard flag is turned off, and the service is left running.
        context?.let { AppReturnGuardService.stop(it) }
    }

    /**
     * Chooses public or app-private log directories by storage access, then rebuilds the log
     * config from its current value.
     */
    private fun initLogStorage(application: Application, verbose: Boolean) {
        // Android 11 uses All Files Access; below that only WRITE_EXTERNAL_STORAGE grants public
        // access. Without it, logs stay in app-private storage.
        val hasPublicStorage = when {
            // On API 30 and above only All Files Access counts, whatever the
            // WRITE_EXTERNAL_STORAGE grant says.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> Environment.isExternalStorageManager()
            // From API 23 to 29 the runtime grant is checked; below API 23 public storage is
            // assumed.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
                application.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
            else -> true
        }
        // This method creates directories only for the public paths, not for the private fallback.
        if (hasPublicStorage) StoragePaths.createDirectories()
        // The normal and crash directories always follow the same choice, so they are never split
        // between public and private storage.
        val normalDir = if (hasPublicStorage) File(StoragePaths.logDir) else File(application.filesDir, "andinsight/logs/normal")
        val crashDir = if (hasPublicStorage) File(StoragePaths.crashDir) else File(application.filesDir, "andinsight/logs/crash")
        // copy keeps every field of the current config except those set here; removing
        // DeviceLogCaptureInterceptor by identity before appending it leaves exactly one copy, at
        // the end, even if configure runs again.
        LogInitializer.configure(application.applicationContext) { current ->
            current.copy(
                enableConsole = true,
                consoleMinLevel = if (verbose) LogLevel.VERBOSE else LogLevel.WARN,
                normalLogDir = normalDir,
                crashLogDir = crashDir,
                interceptors = (current.interceptors.filterNot { it === DeviceLogCaptureInterceptor } +
                    DeviceLogCaptureInterceptor),
                fileLevels = setOf(LogLevel.VERBOSE, LogLevel.DEBUG, LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR),
            )
        }
    }

    /**
     * Returns false at once if already initialized, true after a successful run; an initializer
     * error propagates.
     */
    private fun initOnce(initializer: () -> Unit, rollback: () -> Unit): Boolean =
        synchronized(lock) {
            if (initialized) return false
            try {
                initializer()
                initialized = true
                true
            } catch (error: Throwable) {
                // Rollback errors are dropped so the setup error is the one rethrown; initialized
                // stays false, so a later call can retry.
                runCatching(rollback)
                throw error
            }
        }

    private fun releaseAll(tasks: List<Pair<String, () -> Unit>>) {
        tasks.forEach { (name, task) ->
            runCatching(task).onFailure {
                // The log call is wrapped too, so a failing Logger cannot stop the remaining
                // tasks.
                runCatching { Logger.e(TAG, "Failed to release $name: ${it.message}") }
            }
        }
    }

    private const val TAG = "TemonBaseRuntime"
}
