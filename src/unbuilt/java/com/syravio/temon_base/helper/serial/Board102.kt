/*
 * Drives a board through the IMainBoard calls by building frames with ComSendData's 101 builders
 * and passing each to ck.sendHex. No state is kept, so calls may come in any order; only
 * openChannel maps an argument before building.
 */
package com.syravio.temon_base.helper.serial

import android.util.Log

import com.syravio.temon_base.helper.util.Logger

class Board102(private val ck: String?) : IMainBoard {

    override fun openDeviceDoor() {
        // Each round sends 0x01 then 0x00, so one call sends six frames as three pairs.
        for (i in 0 until 3) {
            ck.sendHex(ComSendData.openLock101(0x01))
            ck.sendHex(ComSendData.openLock101(0x00))
        }
    }

    override fun openCell(channel: String) {
        // Fixed type 0 and light type 0.
        ck.sendHex(ComSendData.openChannel101(channel, 0, 0))
    }

    override fun openChannel(channel: String, type: Int, lightType: Int) {
        // Type 2 becomes 0 and any other value becomes 3, e.g. type 1 sends 3; lightType passes
        // through unchanged.
        val typeVal = if (type == 2) 0 else 3
        Logger.e("Vii", "格子机器 ---- $typeVal")
        ck.sendHex(ComSendData.openChannel101(channel, typeVal, lightType))
    }

    override fun openLock() {
        // Lock calls are switch 0x05, state 1 to open and 0 to close.
        ck.sendHex(ComSendData.openSwitch101(0x05, 1))
    }

    override fun closeLock() {
        ck.sendHex(ComSendData.openSwitch101(0x05, 0))
    }

    override fun readTemp() {
        ck.sendHex(ComSendData.readTemp101())
    }

    override fun readVersion() {
        Log.e("Vii", "readVersion 101------->>" + ComSendData.readVersion101())
        ck.sendHex(ComSendData.readVersion101())
    }

    override fun readSpring(channel: String) {
        ck.sendHex(ComSendData.readSpring101(channel))
    }

    override fun openSwitch(switchNo: Int, state: Int) {
        ck.sendHex(ComSendData.openSwitch101(switchNo, state))
    }

    override fun lightOpen() {
        ck.sendHex(ComSendData.lightOpen())
    }

    override fun lightClose() {
        ck.sendHex(ComSendData.lightClose())
    }

    override fun lightRead() {
        ck.sendHex(ComSendData.lightRead())
    }

    override fun restart() {
    }
}
