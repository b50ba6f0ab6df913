/*
 * Reassembles frames from hex chunks that may arrive split or mixed with noise. Unconsumed text
 * stays in pending between calls, and append and reset are synchronized on the instance.
 */
package com.syravio.temon_mainboard.boards.huie_xy.protocol

import com.syravio.temon_mainboard.runtime.indexOfAtByte

class HuiEXYFrameDecoder {
  private var pending = ""

  @Synchronized
  fun append(hexData: String?): List<HuiEXYFrame> {
    val hex = hexData?.let { HuiEXYFrameCodec.normalize(it) }.orEmpty()
    if (hex.isEmpty()) return emptyList()
    pending += hex

    val frames = mutableListOf<HuiEXYFrame>()
    while (true) {
      val start = pending.indexOfAtByte("AA")
      if (start < 0) {
        // normalize passes whole bytes only, so no one-byte header can be left half-received.
        pending = ""
        break
      }
      if (start > 0) pending = pending.drop(start)
      if (pending.length < HuiEXYFrameCodec.VEND_FRAME_BYTES * 2) break

      val packet = pending.substring(0, HuiEXYFrameCodec.VEND_FRAME_BYTES * 2)
      val decoded = HuiEXYFrameCodec.decode(packet)
      if (decoded == null) {
        // A bad candidate drops only one byte (two hex chars), so a real header later in the
        // window is still found on the next pass.
        pending = pending.drop(2)
        continue
      }
      frames.add(decoded)
      pending = pending.drop(packet.length)
    }

    // Caps the leftover at 128 hex chars (64 bytes) so noise cannot grow pending without limit.
    if (pending.length > 128) {
      pending = pending.takeLast(128)
    }
    return frames
  }

  @Synchronized
  fun reset() {
    pending = ""
  }
}
