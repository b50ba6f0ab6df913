package com.syravio.temon_mainboard.boards.huie_xy.protocol

class HuiEXYFrameDecoder {
  private var pending = ""

  @Synchronized
  fun append(hexData: String?): List<HuiEXYFrame> {
    val hex = hexData?.let { HuiEXYFrameCodec.normalize(it) }.orEmpty()
    if (hex.isEmpty()) return emptyList()
    pending += hex

    val frames = mutableListOf<HuiEXYFrame>()
    while (true) {
      val start = findHeader(pending)
      if (start < 0) {
        // A trailing half-byte may be the first half of a header split across chunks, so keep it.
        pending = if (pending.length % 2 == 1) pending.takeLast(1) else ""
        break
      }
      if (start > 0) pending = pending.drop(start)
      if (pending.length < HuiEXYFrameCodec.VEND_FRAME_BYTES * 2) break

      val packet = pending.substring(0, HuiEXYFrameCodec.VEND_FRAME_BYTES * 2)
      val decoded = HuiEXYFrameCodec.decode(packet)
      if (decoded == null) {
        // Drop one byte and rescan, so a stray 0xAA inside data cannot stall parsing.
        pending = pending.drop(2)
        continue
      }
      frames.add(decoded)
      pending = pending.drop(packet.length)
    }

    // Caps leftover input at 128 hex characters (64 bytes).
    if (pending.length > 128) {
      pending = pending.takeLast(128)
    }
    return frames
  }

  @Synchronized
  fun reset() {
    pending = ""
  }

  private fun findHeader(s: String): Int {
    var i = 0
    while (i + 1 < s.length) {
      if (s[i] == 'A' && s[i + 1] == 'A') return i
      i += 2
    }
    return -1
  }
}
