/*
 * Extends the shared base preferences with a stored app restart counter.
 */
package vi.com.temon.model.prefs

import com.syravio.temon_base.model.prefs.BasePreferencesHelper

interface PreferencesHelper : BasePreferencesHelper {

    var restartAppCount: Int
}
