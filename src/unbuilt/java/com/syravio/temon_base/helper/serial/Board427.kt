/*
 * Drives a board through IMainBoard with ComSendData's 427 builders, each frame passed to
 * ck.sendHex. Its one piece of state, the light type from the last openChannel, is read by
 * readSpring, so the order of those two calls matters.
 */
package com.syravio.temon_base.helper.serial

import android.util.Log

class Board427(private val ck: String?) : IMainBoard {

    /**
     * Starts at 0, so readSpring before any openChannel sends light type 0.
     */
    private var lastLightType = 0

    override fun openDeviceDoor() {
        for (i in 0 until 3) {
            ck.sendHex(ComSendData.openLock427(0x01))
            ck.sendHex(ComSendData.openLock427(0x00))
        }
    }

    override fun openCell(channel: String) {
        // Channel only; type and light type are not part of this frame.
        ck.sendHex(ComSendData.openChannel427(channel))
    }

    override fun openChannel(channel: String, type: Int, lightType: Int) {
        // Saved for readSpring; type is dropped.
        lastLightType = lightType
        ck.sendHex(ComSendData.openChannel427(channel))
    }

    override fun openLock() {
    }

    override fun closeLock() {
    }

    override fun readTemp() {
    }

    override fun readVersion() {
        Log.e("Vii", "readVersion 427------->>" + ComSendData.readVersion427())
        ck.sendHex(ComSendData.readVersion427())
    }

    override fun readSpring(channel: String) {
        ck.sendHex(ComSendData.readSpring427(channel, lastLightType))
    }

    override fun openSwitch(switchNo: Int, state: Int) {
    }

    override fun lightOpen() {
    }

    override fun lightClose() {
    }

    override fun lightRead() {
    }

    override fun restart() {
        ck.sendHex(ComSendData.restartSerial427())
    }
}
