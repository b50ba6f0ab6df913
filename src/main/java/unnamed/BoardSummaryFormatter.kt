package unnamed

import com.syravio.temon_base.helper.serial.mainboard.core.BoardProfile

/** One-line hardware summary of a board protocol, shown under a port row (OutLayout). */
object BoardSummaryFormatter {
    fun format(profile: BoardProfile): String {
        val config = profile.hardwareConfig()
        val rates = config.configurableBaudRates.takeIf { it.isNotEmpty() }?.joinToString("/") ?: "${config.defaultBaudRate}"
        return buildString {
            append("协议：").append(config.displayName).append("  波特率：").append(rates)
            config.totalChannels?.let { append("  货道：").append(it) }
            if (config.notes.isNotBlank()) append('\n').append(config.notes)
        }
    }
}
