/*
 * Lists the commands callers send to a main board without knowing its model; every method returns
 * Unit, so no result comes back from these calls.
 */
package com.syravio.temon_base.helper.serial

interface IMainBoard {
    fun openDeviceDoor()
    fun openCell(channel: String)
    fun openChannel(channel: String, type: Int, lightType: Int)
    fun openLock()
    fun closeLock()
    fun readTemp()
    fun readVersion()
    fun readSpring(channel: String)
    fun openSwitch(switchNo: Int, state: Int)
    fun lightOpen()
    fun lightClose()
    fun lightRead()
    fun restart()
}
