package vi.com.temon

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the program: the manifest's launcher activity under Robolectric, as a device would.
 *   mvn -q test-compile exec:exec@launch   -> prints the view tree, writes target/launch.png
 * It plays only the host's part: the launcher intent from the manifest, the system's answers to the
 * permission requests (granted), the main looper's clock; all that shows comes from the app's classes.
 */
object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(LaunchScreen::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    /** Builds the launcher activity and answers its permission requests as a user who allows them. */
    fun start(): ActivityController<out Activity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        // a device has an identity of its own; Robolectric's has none
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "host0device0001")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ShadowSettings.setCanDrawOverlays(true)
        (app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED
        )
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(cls, launch).setup()
        idle()
        grantRequested(controller.get())
        return controller
    }

    fun grantRequested(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        println("permissions asked: ${request.requestedPermissions.joinToString()}")
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        idle()
    }

    /** Starts the activity the manifest declares for an intent the app sent, as the system would, and lets it settle. */
    fun startNext(intent: Intent): Activity {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val declared = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: error("no activity in the manifest for $intent")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(declared.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle(1_000)
        return activity
    }

    /** Lets the main looper's clock run on by [millis]. */
    fun idle(millis: Long = 0) {
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        if (millis > 0) main.idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper until [done] holds, giving background threads real time to post back. */
    fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle(20)
        }
        return done()
    }

    fun screenshot(activity: Activity, out: File) {
        val decor = activity.window.decorView
        out.parentFile?.mkdirs()
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    fun dump(v: View, indent: String = "") {
        if (v.visibility != View.VISIBLE) return
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""} [${v.left},${v.top} ${v.width}x${v.height}]$text")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class LaunchScreen {
    @Test
    fun launch() {
        val controller = Launcher.start()
        val activity = controller.get()
        println("launched ${activity.javaClass.name}")
        Launcher.dump(activity.window.decorView)
        Launcher.screenshot(activity, File(System.getProperty("launch.png", "target/launch.png")))
        // the self-check runs after its delay, then hands on to the home screen
        Launcher.idleUntil { activity.isFinishing }
        val next = shadowOf(activity.application).nextStartedActivity
        println("after self-check: finishing=${activity.isFinishing}, next=${next?.component?.className}")
        next ?: return
        // the host starts the activity the app asked for: the home screen
        val home = Launcher.startNext(next)
        println("home ${home.javaClass.name}")
        Launcher.dump(home.window.decorView)
        Launcher.screenshot(home, File(System.getProperty("home.png", "target/home.png")))
    }
}
