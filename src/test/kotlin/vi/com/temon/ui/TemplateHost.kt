package vi.com.temon.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.syravio.temon_base.model.bean.ConfigUI
import com.syravio.temon_base.model.bean.Product
import com.syravio.temon_base.model.db.DBHelper
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import unnamed.TemonBaseRuntime
import vi.com.temon.app.App
import org.robolectric.Shadows.shadowOf
import vi.com.temon.model.prefs.PreferencesHelperImpl

/** Test host for the selling templates: products in Room, a plain activity, the pay route. */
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

    /** /main/pay belongs to the customer screens: point it at a plain activity to see the extras. */
    @Suppress("UNCHECKED_CAST")
    fun registerPayRoute() {
        val routes = Class.forName("com.alibaba.android.arouter.core.Warehouse").getDeclaredField("routes")
            .apply { isAccessible = true }.get(null) as MutableMap<String, RouteMeta>
        routes["/main/pay"] = RouteMeta.build(RouteType.ACTIVITY, AppCompatActivity::class.java, "/main/pay", "main", null, -1, Int.MIN_VALUE)
    }

    fun startedPay(activity: AppCompatActivity): Intent? = shadowOf(activity).nextStartedActivity
}
