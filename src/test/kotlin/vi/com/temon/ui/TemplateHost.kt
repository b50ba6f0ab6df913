package vi.com.temon.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.db.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import unnamed.TemonBaseRuntime
import vi.com.temon.app.App
import org.robolectric.Shadows.shadowOf
import vi.com.temon.model.prefs.PreferencesHelperImpl

/** Test host for the selling templates: products in Room, a plain activity, the pay screen the program opens. */
object TemplateHost {
    val db: DBHelper get() = koin().get()
    val prefs: PreferencesHelperImpl get() = koin().get()

    /**
     * The App starts the base runtime (and Koin) once per JVM; a test that stopped Koin leaves the
     * next App without it, so the runtime is started again here.
     */
    fun koin(): org.koin.core.Koin {
        GlobalContext.getOrNull()?.let { return it }
        TemonBaseRuntime::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        (RuntimeEnvironment.getApplication() as App).onCreate()
        return GlobalContext.get()
    }

    fun seed(vararg chNameMargin: Triple<Int, String, Int>) {
        db.removeAllProduct()
        db.insertProducts(chNameMargin.map { (ch, name, margin) ->
            Product().apply { this.ch = ch; this.name = name; this.margin = margin; price = 250; status = 1; productId = ch.toLong() }
        })
        prefs.configUI = ConfigUI()
    }

    fun <F : Fragment> host(fragment: F): Pair<AppCompatActivity, F> {
        koin()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity to fragment
    }

    /** The screen [activity] started, opened as the system would: it must be the program's PayActivity, staying open. */
    fun startedPay(activity: AppCompatActivity): Intent? = shadowOf(activity).nextStartedActivity?.also { intent ->
        assertEquals(PayActivity::class.java.name, intent.component?.className)
        val pay = Robolectric.buildActivity(PayActivity::class.java, intent).setup()
        assertFalse("the pay screen closed at once", pay.get().isFinishing)
        pay.pause().stop().destroy()
    }
}
