// Stand-in for the vendor system service android.app.ZysjSystemManager (the "zysj" system service
// of the machine's ROM): only the members the app calls. It reboots nothing; it records each
// request so a caller (or a test) can see that a reboot was asked for.
package android.app

class ZysjSystemManager {
    /** Reboot requests asked for so far (times in ms since the epoch). */
    val rebootRequests: MutableList<Long> = mutableListOf()

    @Suppress("FunctionName")
    fun ZYRebootSys() {
        synchronized(rebootRequests) { rebootRequests += System.currentTimeMillis() }
    }
}
