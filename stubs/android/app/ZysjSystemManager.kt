// Stand-in for the vendor framework service android.app.ZysjSystemManager (system service "zysj" on
// the maker's boards; not in any served library): only the call the screens make, a system reboot.
package android.app

import android.content.Context
import android.os.PowerManager

class ZysjSystemManager(private val context: Context) {
    /** Reboots the device through the power manager (needs the system's REBOOT permission). */
    fun ZYRebootSys() {
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).reboot(null)
    }
}
