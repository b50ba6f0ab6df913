/*
 * Forwards every base preference member to the helper passed in through Kotlin delegation, and
 * keeps the restart counter in its own private file. That file opens through App.instance at
 * construction.
 */
package vi.com.temon.model.prefs

import android.content.Context
import android.content.SharedPreferences
import com.syravio.temon_base.model.prefs.BasePreferencesHelper
import unnamed.SpKeys
import vi.com.temon.app.App

class PreferencesHelperImpl(
    basePreferencesHelper: BasePreferencesHelper
) : PreferencesHelper, BasePreferencesHelper by basePreferencesHelper {

    private val SHAREDPREFERENCES_NAME = "temon_sp"

    private val mSPrefs: SharedPreferences = App.instance
        .getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Reads 0 until a count is stored. apply changes the in-memory value at once and writes to
     * disk later.
     */
    override var restartAppCount: Int
        get() = mSPrefs.getInt(SpKeys.appRestartCountKey, 0)
        set(count) = mSPrefs.edit().putInt(SpKeys.appRestartCountKey, count).apply()

}
