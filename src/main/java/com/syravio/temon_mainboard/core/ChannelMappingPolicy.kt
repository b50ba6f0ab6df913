/*
 * Maps a raw channel string to a board index, an on-board channel and a port role, following the
 * rules of the configured mode. resolve parses and checks the input, then hands it to one private
 * helper per mode; each helper returns null when the number falls outside the configured channels
 * or boards. testChannelsForBank builds a candidate range for one bank and keeps only the numbers
 * that resolve accepts, so both apply the same checks and capacity fallbacks. An optional
 * boardCapacityOverride replaces channelsPerBoard in MULTI_ADDRESS and TRACK_OR_LOCK, and takes
 * precedence over portBankSize in MULTI_PORT_BANK.
 */
package com.syravio.temon_mainboard.core

/**
 * 描述原始通道号如何映射到控制板序号与板内通道。
 */
data class ChannelMappingPolicy(
    val mode: ChannelMappingMode,
    val channelsPerBoard: Int? = null,
    val maxBoards: Int = 1,
    val portBankSize: Int? = null,
    val notes: String = ""
) {
    /**
     * Capacity of one board as each mode counts it. Zero-based adds one because
     * 0..channelsPerBoard is inclusive, so a max of 99 gives 100 slots. Port banks prefer
     * portBankSize. Address-prefix boards always hold 90 (locals 10..99). Null means the capacity
     * is unknown.
     */
    fun boardCapacity(): Int? {
        return when (mode) {
            ChannelMappingMode.ZERO_BASED_SINGLE_BOARD -> channelsPerBoard?.plus(1)
            ChannelMappingMode.MULTI_PORT_BANK -> portBankSize ?: channelsPerBoard
            ChannelMappingMode.ADDRESS_PREFIX -> ADDRESS_PREFIX_CHANNELS_PER_BOARD
            else -> channelsPerBoard
        }
    }

    /**
     * Null when the capacity is unknown; for example, 3 address-prefix boards give 90 × 3 = 270.
     */
    fun totalChannels(): Int? {
        return boardCapacity()?.times(maxBoards)
    }

    @JvmOverloads
    fun resolve(channel: String, boardCapacityOverride: Int? = null): ChannelMappingResult? {
        // Surrounding whitespace is tolerated, and non-numeric text yields null instead of
        // throwing.
        val raw = channel.trim().toIntOrNull() ?: return null
        if (raw < 0) return null
        // Zero is a valid channel only in the zero-based mode; every other mode numbers from 1.
        if (raw == 0 && mode != ChannelMappingMode.ZERO_BASED_SINGLE_BOARD) return null
        return when (mode) {
            ChannelMappingMode.SINGLE_BOARD -> singleBoard(raw)
            ChannelMappingMode.MULTI_ADDRESS -> multiAddress(raw, boardCapacityOverride)
            ChannelMappingMode.TRACK_OR_LOCK -> trackOrLock(raw, boardCapacityOverride)
            ChannelMappingMode.ADDRESS_PREFIX -> addressPrefix(raw)
            ChannelMappingMode.ZERO_BASED_SINGLE_BOARD -> zeroBasedSingleBoard(raw)
            ChannelMappingMode.MULTI_PORT_BANK -> multiPortBank(raw, boardCapacityOverride)
            // SDK-managed channels pass through unchanged on board 1, with no upper bound.
            ChannelMappingMode.SDK_MANAGED -> ChannelMappingResult(
                rawChannel = raw,
                boardIndex = 1,
                localChannel = raw,
                portRole = PortRole.CUSTOM,
                mode = mode
            )
        }
    }

    /**
     * Lists the raw numbers that belong to one bank. The candidate range is filtered through
     * resolve, so numbers past channelsPerBoard or maxBoards drop out. For example, MULTI_ADDRESS
     * with 32 per board and bankIndex 2 gives 33..64.
     */
    @JvmOverloads
    fun testChannelsForBank(bankIndex: Int, boardCapacityOverride: Int? = null): List<Int> {
        if (bankIndex <= 0) return emptyList()
        if (mode == ChannelMappingMode.SINGLE_BOARD && bankIndex > 1) return emptyList()
        if (mode == ChannelMappingMode.ZERO_BASED_SINGLE_BOARD && bankIndex > 1) return emptyList()
        val range = when (mode) {
            ChannelMappingMode.MULTI_ADDRESS,
            ChannelMappingMode.TRACK_OR_LOCK -> sequentialBank(bankIndex, resolvedBoardCapacity(boardCapacityOverride) ?: DEFAULT_BANK_SIZE)
            ChannelMappingMode.MULTI_PORT_BANK -> {
                val size = boardCapacityOverride
                    ?.let { it.validBoardCapacityOrNull() }
                    ?: portBankSize
                    ?: channelsPerBoard
                    ?: DEFAULT_BANK_SIZE
                sequentialBank(bankIndex, size)
            }
            ChannelMappingMode.ADDRESS_PREFIX -> addressStyleBank(bankIndex)
            // The zero-based range ignores bankIndex, which can only be 1 at this point.
            ChannelMappingMode.ZERO_BASED_SINGLE_BOARD -> zeroBasedBank(channelsPerBoard ?: DEFAULT_ZERO_BASED_MAX_CHANNEL)
            ChannelMappingMode.SINGLE_BOARD -> sequentialBank(bankIndex, channelsPerBoard ?: DEFAULT_BANK_SIZE)
            ChannelMappingMode.SDK_MANAGED -> sequentialBank(bankIndex, channelsPerBoard ?: DEFAULT_BANK_SIZE)
        }
        return range.filter { resolve(it.toString(), boardCapacityOverride) != null }
    }

    /**
     * A usable override wins. When validBoardCapacityOrNull yields null, or no override is given,
     * channelsPerBoard is used, and a null there makes the sequential modes reject the channel.
     */
    private fun resolvedBoardCapacity(boardCapacityOverride: Int?): Int? {
        return boardCapacityOverride?.let { it.validBoardCapacityOrNull() } ?: channelsPerBoard
    }

    private fun singleBoard(raw: Int): ChannelMappingResult? {
        // With no channelsPerBoard, the single board accepts any positive number.
        if (channelsPerBoard != null && raw > channelsPerBoard) return null
        return ChannelMappingResult(
            rawChannel = raw,
            boardIndex = 1,
            localChannel = raw,
            portRole = PortRole.MAIN,
            mode = mode
        )
    }

    private fun multiAddress(raw: Int, boardCapacityOverride: Int?): ChannelMappingResult? {
        val capacity = resolvedBoardCapacity(boardCapacityOverride) ?: return null
        // Shifting to zero-based keeps a board's last channel on that board: with capacity 32, raw
        // 32 gives board 1 local 32, and raw 33 gives board 2 local 1.
        val zeroBased = raw - 1
        val boardIndex = zeroBased / capacity + 1
        if (boardIndex > maxBoards) return null
        return ChannelMappingResult(
            rawChannel = raw,
            boardIndex = boardIndex,
            localChannel = zeroBased % capacity + 1,
            portRole = PortRole.MAIN,
            mode = mode
        )
    }

    private fun trackOrLock(raw: Int, boardCapacityOverride: Int?): ChannelMappingResult? {
        val capacity = resolvedBoardCapacity(boardCapacityOverride) ?: return null
        val zeroBased = raw - 1
        val boardIndex = zeroBased / capacity + 1
        if (boardIndex > maxBoards) return null
        // The split uses the global number, not the local channel, so with 30 per board, raw 45 on
        // board 2 is still a track.
        val kind = if (raw <= 60) ChannelKind.TRACK else ChannelKind.LOCK
        return ChannelMappingResult(
            rawChannel = raw,
            boardIndex = boardIndex,
            localChannel = zeroBased % capacity + 1,
            portRole = PortRole.MAIN,
            mode = mode,
            channelKind = kind
        )
    }

    private fun addressPrefix(raw: Int): ChannelMappingResult? {
        val boardIndex = raw / 100
        val local = raw % 100
        // For example, 215 maps to board 2 local 15. 205 (local 5) and 100 (local 0) are rejected,
        // as is any hundreds digit above maxBoards.
        if (boardIndex !in 1..maxBoards || local !in 10..99) return null
        return ChannelMappingResult(raw, boardIndex, local, PortRole.MAIN, mode)
    }

    private fun zeroBasedSingleBoard(raw: Int): ChannelMappingResult? {
        // Without channelsPerBoard there is no upper bound, so every channel is rejected.
        val maxChannel = channelsPerBoard ?: return null
        if (raw !in 0..maxChannel) return null
        return ChannelMappingResult(raw, 1, raw, PortRole.MAIN, mode)
    }

    private fun multiPortBank(raw: Int, boardCapacityOverride: Int?): ChannelMappingResult? {
        // The override, then portBankSize, then channelsPerBoard set the bank size; with none of
        // them the channel cannot be mapped.
        val capacity = boardCapacityOverride
            ?.let { it.validBoardCapacityOrNull() }
            ?: portBankSize
            ?: channelsPerBoard
            ?: return null
        val boardIndex = (raw - 1) / capacity + 1
        if (boardIndex > maxBoards) return null
        // The bank number alone picks the port role, and every bank past the third shares CUSTOM.
        val role = when (boardIndex) {
            1 -> PortRole.MAIN
            2 -> PortRole.SECONDARY
            3 -> PortRole.TERTIARY
            else -> PortRole.CUSTOM
        }
        return ChannelMappingResult(raw, boardIndex, (raw - 1) % capacity + 1, role, mode)
    }

    /**
     * Bank n covers size numbers starting at (n−1)·size+1; bank 3 of size 100 is 201..300.
     */
    private fun sequentialBank(bankIndex: Int, size: Int): IntRange {
        val start = (bankIndex - 1) * size + 1
        return start until start + size
    }

    // 地址前缀模式下第 bankIndex 块板的地址为 bankIndex*100 + 10 到 bankIndex*100 + 99
    private fun addressStyleBank(bankIndex: Int): IntRange {
        val base = bankIndex * 100
        return base + 10..base + 99
    }

    private fun zeroBasedBank(maxChannel: Int): IntRange = 0..maxChannel

    companion object {
        /**
         * Only sizes candidate ranges in testChannelsForBank; resolve never reads it.
         */
        private const val DEFAULT_BANK_SIZE = 100
        private const val ADDRESS_PREFIX_CHANNELS_PER_BOARD = 90
        private const val DEFAULT_ZERO_BASED_MAX_CHANNEL = 99

        fun multiAddress(channelsPerBoard: Int, maxBoards: Int, notes: String = ""): ChannelMappingPolicy {
            return ChannelMappingPolicy(ChannelMappingMode.MULTI_ADDRESS, channelsPerBoard, maxBoards, notes = notes)
        }

        fun singleBoard(maxChannels: Int? = null, notes: String = ""): ChannelMappingPolicy {
            return ChannelMappingPolicy(ChannelMappingMode.SINGLE_BOARD, maxChannels, notes = notes)
        }

        fun trackOrLock(channelsPerBoard: Int, maxBoards: Int, notes: String = ""): ChannelMappingPolicy {
            return ChannelMappingPolicy(ChannelMappingMode.TRACK_OR_LOCK, channelsPerBoard, maxBoards, notes = notes)
        }

        /**
         * channelsPerBoard stays null because this mode's capacity is fixed at 90.
         */
        fun addressPrefix(maxBoards: Int, notes: String = ""): ChannelMappingPolicy {
            return ChannelMappingPolicy(ChannelMappingMode.ADDRESS_PREFIX, null, maxBoards, notes = notes)
        }

        fun zeroBasedSingleBoard(maxChannel: Int, notes: String = ""): ChannelMappingPolicy {
            return ChannelMappingPolicy(ChannelMappingMode.ZERO_BASED_SINGLE_BOARD, maxChannel, notes = notes)
        }

        /**
         * bankSize fills both channelsPerBoard and portBankSize.
         */
        fun multiPortBank(bankSize: Int, maxBoards: Int, notes: String = ""): ChannelMappingPolicy {
            return ChannelMappingPolicy(ChannelMappingMode.MULTI_PORT_BANK, bankSize, maxBoards, portBankSize = bankSize, notes = notes)
        }

        fun sdkManaged(notes: String = ""): ChannelMappingPolicy {
            return ChannelMappingPolicy(ChannelMappingMode.SDK_MANAGED, notes = notes)
        }
    }
}
