/*
 * Maps raw channel numbers to a board, channel-on-board and screen role under one of several
 * modes, and lists which numbers in a bank map. findMapping parses text, rejects negatives and
 * most zeros, then sends the number to the mapper for the mode. listBankChannels builds a
 * candidate range for the mode and keeps only numbers that findMapping accepts, so both honour the
 * same capacity rules. Several mappers share effectiveChannelsPerBoard, and the companion
 * factories set the fields each mode reads.
 */
package unnamed

public data class ChannelMappingPolicy(
    public val mode: ChannelMappingMode,
    /** Channels per board; for ZERO_BASED_SINGLE_BOARD the highest channel. */
    public val channelsPerBoard: Int? = null,
    /** Highest board a channel may map to. Defaults to a single board. */
    public val maxBoards: Int = 1,
    /** Optional: bank size for MULTI_PORT_BANK. */
    public val portBankSize: Int? = null,
    /** Human explanation for devs. */
    public val notes: String = "",
) {

    /**
     * Hundreds digit picks the board and the last two digits the channel, e.g. 215 gives board 2,
     * channel 15; values below 10 on a board are refused.
     */
    public fun mapAddressPrefix(raw: Int): ChannelMapping? {
        val board = raw / 100
        val channel = raw % 100
        if (board !in 1..maxBoards) return null
        if (channel < 10 || channel >= 100) return null
        return ChannelMapping(raw, board, channel, ScreenKind.MAIN, mode)
    }

    /** How many "channel slots" the mode exposes per board. Returns null when unknown. */
    public fun channelCapacity(): Int? = when (mode) {
        // Address prefixes leave channels 10..99 on each board, which is 90 slots.
        ChannelMappingMode.ADDRESS_PREFIX -> ADDRESS_PREFIX_CHANNELS_PER_BOARD
        // A zero-based board with highest channel N has N + 1 slots, 0 through N.
        ChannelMappingMode.ZERO_BASED_SINGLE_BOARD -> channelsPerBoard?.plus(1) // 0..N
        ChannelMappingMode.SINGLE_BOARD,
        ChannelMappingMode.MULTI_ADDRESS,
        ChannelMappingMode.TRACK_OR_LOCK,
        ChannelMappingMode.SDK_MANAGED -> channelsPerBoard
        // Bank size wins over channelsPerBoard when both are set.
        ChannelMappingMode.MULTI_PORT_BANK -> portBankSize ?: channelsPerBoard
    }

    /**
     * Banks are 1-based and contiguous, e.g. bankIndex 2 with size 100 gives 101..200.
     */
    public fun bankChannelRange(bankIndex: Int, size: Int): IntRange {
        val base = (bankIndex - 1) * size + 1
        return base until (base + size)
    }

    /**
     * When channelsPerBoard is null no upper bound applies and every number lands on board 1
     * unchanged.
     */
    public fun mapSingleBoard(raw: Int): ChannelMapping? {
        val cpb = channelsPerBoard
        if (cpb != null && raw > cpb) return null
        return ChannelMapping(
            rawChannel = raw,
            board = 1,
            channelOnBoard = raw,
            role = ScreenKind.MAIN,
            mode = mode,
        )
    }

    /**
     * Uses no capacity override, so channelsPerBoard alone sets the bank size.
     */
    public fun bankChannels(bankIndex: Int): List<Int> = listBankChannels(bankIndex, boardCapacityOverride = null)

    /** Channels of the given bank that map to a valid channel. */
    public fun listBankChannels(
        bankIndex: Int,
        boardCapacityOverride: Int?,
    ): List<Int> {
        // Banks are numbered from 1; single-board modes expose only bank 1.
        if (bankIndex <= 0) return emptyList()
        if (mode == ChannelMappingMode.SINGLE_BOARD && bankIndex > 1) return emptyList()
        if (mode == ChannelMappingMode.ZERO_BASED_SINGLE_BOARD && bankIndex > 1) return emptyList()

        val candidate = when (mode) {
            ChannelMappingMode.ADDRESS_PREFIX -> {
                // Address-prefix banks follow the hundreds digit, so bank 1 is 110..199.
                bankRange(bankIndex)
            }
            ChannelMappingMode.ZERO_BASED_SINGLE_BOARD -> {
                // Candidates fall back to 0..99 here, but mapZeroBased rejects every number when
                // channelsPerBoard is null, so the list is then empty.
                val max = channelsPerBoard ?: DEFAULT_ZERO_BASED_MAX_CHANNEL
                zeroBasedRange(max)
            }
            ChannelMappingMode.SINGLE_BOARD -> {
                // Candidates use the override when findMapping will use it too, keeping range and
                // filter in step.
                val capacity = effectiveChannelsPerBoard(boardCapacityOverride) ?: DEFAULT_BANK_SIZE
                bankChannelRange(bankIndex, capacity)
            }
            ChannelMappingMode.MULTI_PORT_BANK -> {
                val size = portBankSize ?: channelsPerBoard ?: DEFAULT_BANK_SIZE
                bankChannelRange(bankIndex, size)
            }
            ChannelMappingMode.MULTI_ADDRESS,
            ChannelMappingMode.TRACK_OR_LOCK -> {
                val capacity = effectiveChannelsPerBoard(boardCapacityOverride) ?: DEFAULT_BANK_SIZE
                bankChannelRange(bankIndex, capacity)
            }
            ChannelMappingMode.SDK_MANAGED -> {
                val size = channelsPerBoard ?: DEFAULT_BANK_SIZE
                bankChannelRange(bankIndex, size)
            }
        }

        // Each candidate goes through the same text path as outside callers, so mode limits such
        // as maxBoards trim the list.
        return candidate.filter { channel ->
            findMapping(channel.toString(), boardCapacityOverride) != null
        }
    }

    public fun mapMultiAddress(raw: Int, boardCapacityOverride: Int?): ChannelMapping? {
        val cpb = effectiveChannelsPerBoard(boardCapacityOverride) ?: return null
        // Works from zero so the last channel stays on its board, e.g. 32 per board: raw 32 gives
        // board 1 channel 32, raw 33 gives board 2 channel 1.
        val zeroBased = raw - 1
        val board = (zeroBased / cpb) + 1
        // Numbers past the last board do not map.
        if (board > maxBoards) return null
        val channelOnBoard = (zeroBased % cpb) + 1
        return ChannelMapping(
            rawChannel = raw,
            board = board,
            channelOnBoard = channelOnBoard,
            role = ScreenKind.MAIN,
            mode = mode,
        )
    }

    public fun mapPortBank(raw: Int): ChannelMapping? {
        // Without a bank size or channelsPerBoard the mode cannot place any number.
        val bankSize = portBankSize ?: channelsPerBoard ?: return null
        val zeroBased = raw - 1
        val board = (zeroBased / bankSize) + 1
        if (board > maxBoards) return null
        // Boards 1 to 3 get fixed roles and any further board is CUSTOM, e.g. size 16 and raw 20
        // give board 2, SECONDARY, channel 4.
        val role = when (board) {
            1 -> ScreenKind.MAIN
            2 -> ScreenKind.SECONDARY
            3 -> ScreenKind.TERTIARY
            else -> ScreenKind.CUSTOM
        }
        val channelOnBoard = (zeroBased % bankSize) + 1
        return ChannelMapping(raw, board, channelOnBoard, role, mode)
    }

    public fun mapTrackOrLock(raw: Int, boardCapacityOverride: Int?): ChannelMapping? {
        val cpb = effectiveChannelsPerBoard(boardCapacityOverride) ?: return null
        // Board split matches mapMultiAddress; only the kind differs.
        val zeroBased = raw - 1
        val board = (zeroBased / cpb) + 1
        if (board > maxBoards) return null
        val channelOnBoard = (zeroBased % cpb) + 1
        val kind = when {
            // Kind depends on the raw number, not the board, so raw 60 is TRACK and 61 is LOCK.
            raw <= 60 -> ChannelKind.TRACK
            else -> ChannelKind.LOCK
        }
        return ChannelMapping(
            rawChannel = raw,
            board = board,
            channelOnBoard = channelOnBoard,
            role = ScreenKind.MAIN,
            mode = mode,
            kind = kind,
        )
    }

    public fun zeroBasedRange(maxChannel: Int): IntRange = 0..maxChannel

    public fun mapZeroBased(raw: Int): ChannelMapping? {
        // Needs the highest channel set; 0 through that value map onto board 1 as is.
        val max = channelsPerBoard ?: return null
        if (raw !in 0..max) return null
        return ChannelMapping(
            rawChannel = raw,
            board = 1,
            channelOnBoard = raw,
            role = ScreenKind.MAIN,
            mode = mode,
        )
    }

    /** Parses a channel number and maps it according to the mode; null when it does not map. */
    public fun findMapping(
        channel: String,
        boardCapacityOverride: Int?,
    ): ChannelMapping? {
        // Surrounding whitespace is dropped; any text that is not an integer maps to nothing.
        val raw = channel.trim().toString().toIntOrNull() ?: return null
        if (raw < 0) return null
        // Zero is a valid channel only in the zero-based mode.
        if (raw == 0 && mode != ChannelMappingMode.ZERO_BASED_SINGLE_BOARD) return null
        return when (mode) {
            ChannelMappingMode.ADDRESS_PREFIX -> mapAddressPrefix(raw)
            ChannelMappingMode.ZERO_BASED_SINGLE_BOARD -> mapZeroBased(raw)
            ChannelMappingMode.MULTI_PORT_BANK -> mapPortBank(raw)
            ChannelMappingMode.SINGLE_BOARD -> mapSingleBoard(raw)
            ChannelMappingMode.MULTI_ADDRESS -> mapMultiAddress(raw, boardCapacityOverride)
            ChannelMappingMode.TRACK_OR_LOCK -> mapTrackOrLock(raw, boardCapacityOverride)
            // Any positive number maps straight onto board 1 with the CUSTOM role and no limit
            // check.
            ChannelMappingMode.SDK_MANAGED -> ChannelMapping(
                rawChannel = raw,
                board = 1,
                channelOnBoard = raw,
                role = ScreenKind.CUSTOM,
                mode = mode,
            )
        }
    }

    /** The override when it is valid, else channelsPerBoard. */
    public fun effectiveChannelsPerBoard(boardCapacityOverride: Int?): Int? {
        // An override is used only when ChannelNumbers.validChannelOrNull returns a value for it;
        // a null override, or a null result, falls back to channelsPerBoard.
        val override = boardCapacityOverride?.let(ChannelNumbers::validChannelOrNull)
        return override ?: channelsPerBoard
    }

    public fun bankRange(bankIndex: Int): IntRange {
        // Board index becomes the hundreds digit, matching the split in mapAddressPrefix.
        val base = bankIndex * 100
        return (base + 10)..(base + 99)
    }

    public companion object {
        /**
         * Bank size used when neither an override nor a configured size is present.
         */
        private const val DEFAULT_BANK_SIZE = 100
        private const val DEFAULT_ZERO_BASED_MAX_CHANNEL = 99
        private const val ADDRESS_PREFIX_CHANNELS_PER_BOARD = 90

        /**
         * Factories set only the fields their mode reads; multiPortBank fills both bankSize fields
         * so channelCapacity and mapPortBank agree.
         */
        fun addressPrefix(maxBoards: Int, notes: String = ""): ChannelMappingPolicy =
            ChannelMappingPolicy(
                mode = ChannelMappingMode.ADDRESS_PREFIX,
                maxBoards = maxBoards,
                notes = notes,
            )

        fun zeroBasedSingleBoard(maxChannel: Int, notes: String = ""): ChannelMappingPolicy =
            ChannelMappingPolicy(
                mode = ChannelMappingMode.ZERO_BASED_SINGLE_BOARD,
                channelsPerBoard = maxChannel,
                notes = notes,
            )

        public fun multiAddress(channelsPerBoard: Int, maxBoards: Int, notes: String = ""): ChannelMappingPolicy =
            ChannelMappingPolicy(
                mode = ChannelMappingMode.MULTI_ADDRESS,
                channelsPerBoard = channelsPerBoard,
                maxBoards = maxBoards,
                notes = notes,
            )

        public fun multiPortBank(bankSize: Int, maxBoards: Int, notes: String = ""): ChannelMappingPolicy =
            ChannelMappingPolicy(
                mode = ChannelMappingMode.MULTI_PORT_BANK,
                channelsPerBoard = bankSize,
                portBankSize = bankSize,
                maxBoards = maxBoards,
                notes = notes,
            )

        public fun singleBoard(maxChannels: Int? = null, notes: String = ""): ChannelMappingPolicy =
            ChannelMappingPolicy(
                mode = ChannelMappingMode.SINGLE_BOARD,
                channelsPerBoard = maxChannels,
                notes = notes,
            )

        public fun trackOrLock(channelsPerBoard: Int, maxBoards: Int, notes: String = ""): ChannelMappingPolicy =
            ChannelMappingPolicy(
                mode = ChannelMappingMode.TRACK_OR_LOCK,
                channelsPerBoard = channelsPerBoard,
                maxBoards = maxBoards,
                notes = notes,
            )
    }
}
