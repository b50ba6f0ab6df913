/*
 * Reads DDS lock settings from a JSON object as one main board plus optional child boards, each
 * with an address and a lock count. It also maps a one-based channel number onto a board and a
 * lock. decode checks the keys, ranges and address uniqueness, then returns a copy with any
 * missing main fields and childBoards filled in. The query methods re-parse the JSON through
 * boards on every call, so no state is kept between calls. Malformed values throw from the query
 * methods, while decode turns any exception into a failure result.
 */
package com.syravio.temon_mainboard.boards.dds_lock

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syravio.temon_mainboard.api.BoardVendSettings
import com.syravio.temon_mainboard.api.CodecResult
import com.syravio.temon_mainboard.api.JsonCodec

object DdsLockSettingsCodec : JsonCodec<JsonObject> {
    const val DEFAULT_LOCK_COUNT = 32
    const val MAIN_ADDRESS = "mainAddress"
    const val MAIN_LOCK_COUNT = "mainLockCount"
    const val CHILD_BOARDS = "childBoards"

    /**
     * Reads an optional non-negative integer field. An absent key gives defaultValue. A non-number
     * throws, as does number text with a sign, fraction, exponent or leading zero, such as 1.0 or
     * 01.
     */
    private fun JsonObject.integer(name: String, defaultValue: Int): Int {
        val element = get(name) ?: return defaultValue
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
            throw IllegalArgumentException("${name}格式无效")
        }
        val rawText = element.asString
        if (!rawText.matches(Regex("(0|[1-9][0-9]*)"))) {
            throw IllegalArgumentException("${name}格式无效")
        }
        // Only digits reach this point, so toIntOrNull fails only on overflow, such as 2147483648.
        return rawText.toIntOrNull() ?: throw IllegalArgumentException("${name}超出范围")
    }

    /**
     * Applies the same checks as integer but has no default, so a child object missing address or
     * lockCount throws.
     */
    private fun JsonObject.childInteger(name: String): Int {
        val element = get(name)
        if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
            throw IllegalArgumentException("副板${name}格式无效")
        }
        val rawText = element.asString
        if (!rawText.matches(Regex("(0|[1-9][0-9]*)"))) {
            throw IllegalArgumentException("副板${name}格式无效")
        }
        return rawText.toIntOrNull() ?: throw IllegalArgumentException("副板${name}超出范围")
    }

    /**
     * Builds the ordered board list. Index 0 is always the main board, which defaults to address 1
     * and 32 locks, and the childBoards entries follow in array order. Ranges and duplicates are
     * not checked here; decode checks them.
     */
    fun boards(json: JsonObject): List<DdsLockBoardConfig> {
        val mainAddress = json.integer(MAIN_ADDRESS, 1)
        val mainLockCount = json.integer(MAIN_LOCK_COUNT, DEFAULT_LOCK_COUNT)
        val boards = mutableListOf(DdsLockBoardConfig(mainAddress, mainLockCount))
        val childBoardsElement = json[CHILD_BOARDS]
        if (childBoardsElement != null && !childBoardsElement.isJsonNull) {
            // childBoards may be a real array or a string whose text is a JSON array. Any other
            // type throws, and an empty array leaves only the main board.
            val childArray = if (childBoardsElement.isJsonArray) {
                childBoardsElement.asJsonArray
            } else if (childBoardsElement.isJsonPrimitive && childBoardsElement.asJsonPrimitive.isString) {
                JsonParser.parseString(childBoardsElement.asString).asJsonArray
            } else {
                throw IllegalArgumentException("副板配置格式无效")
            }
            childArray.forEach { element ->
                if (!element.isJsonObject) {
                    throw IllegalArgumentException("副板配置格式无效")
                }
                val child = element.asJsonObject
                boards += DdsLockBoardConfig(
                    address = child.childInteger("address"),
                    lockCount = child.childInteger("lockCount")
                )
            }
        }
        return boards
    }

    /**
     * Counts the main board too, so the result is at least 1 whenever parsing succeeds.
     */
    fun boardCount(json: JsonObject): Int = boards(json).size

    /**
     * Writes every board it is given in the shape boards reads back. The main board is not
     * skipped, so passing a list from boards would put the main board into the array as well.
     */
    fun childBoardsJson(boards: List<DdsLockBoardConfig>): JsonArray {
        return JsonArray().also { array ->
            boards.forEach { board ->
                val child = JsonObject()
                child.addProperty("address", board.address)
                child.addProperty("lockCount", board.lockCount)
                array.add(child)
            }
        }
    }

    override fun decode(json: JsonObject): CodecResult<JsonObject> {
        return runCatching {
            // Rejects any key other than the three known ones, so a misspelled key fails instead
            // of being ignored.
            if (json.keySet().any { it !in setOf(MAIN_ADDRESS, MAIN_LOCK_COUNT, CHILD_BOARDS) }) {
                throw IllegalArgumentException("未知DDS锁控设置项")
            }
            val configuredBoards = boards(json)
            if (configuredBoards.isEmpty()) {
                throw IllegalArgumentException("主板锁数无效")
            }
            // Each address, the main one included, must be 1 to 9. For example, integer accepts 0,
            // but an address of 0 fails here.
            if (configuredBoards.any { it.address !in 1..9 }) {
                throw IllegalArgumentException("板地址必须在01~09")
            }
            // Each lock count must be 1 to 99, so a main board with 0 locks fails here even though
            // integer accepts 0.
            if (configuredBoards.any { it.lockCount !in 1..99 }) {
                throw IllegalArgumentException("每块板锁数必须在1~99")
            }
            // Duplicate addresses shrink the set. For example, main address 1 plus a child at
            // address 1 gives 1 distinct address for 2 boards.
            if (configuredBoards.map { it.address }.toSet().size != configuredBoards.size) {
                throw IllegalArgumentException("主板和副板地址不能重复")
            }
            // Works on a deep copy, so the caller's object is left unchanged. A childBoards given
            // as a string stays a string.
            json.deepCopy().also { normalized ->
                if (!normalized.has(MAIN_ADDRESS)) {
                    normalized.addProperty(MAIN_ADDRESS, 1)
                }
                if (!normalized.has(MAIN_LOCK_COUNT)) {
                    normalized.addProperty(MAIN_LOCK_COUNT, DEFAULT_LOCK_COUNT)
                }
                if (!normalized.has(CHILD_BOARDS)) {
                    normalized.add(CHILD_BOARDS, JsonArray())
                }
            }
        }.fold(
            onSuccess = { CodecResult.success(it) },
            onFailure = { CodecResult.failure(it.message ?: "DDS锁控板配置无效") }
        )
    }

    /**
     * Copies the value without any validation.
     */
    override fun encode(value: JsonObject): JsonObject = value.deepCopy()

    fun mainAddress(json: JsonObject): Int {
        // first() is the main board, because boards always places it at index 0.
        return boards(json).first().address
    }

    /**
     * Counts channels across the boards in list order. With a 32-lock main board and a 16-lock
     * child, channel 40 skips the first 32 and maps to the child with lockNo 8 and boardIndex 2.
     */
    fun resolveChannel(json: JsonObject, channel: String): DdsLockChannelTarget? {
        // Blank, non-numeric, zero or negative text gives null, and so does a channel past the
        // last lock.
        val selected = channel.trim().toIntOrNull()?.takeIf { it > 0 } ?: return null
        var offset = 0
        boards(json).forEachIndexed { index, board ->
            if (selected <= offset + board.lockCount) {
                return DdsLockChannelTarget(
                    boardAddress = board.address,
                    lockNo = selected - offset,
                    boardIndex = index + 1
                )
            }
            offset += board.lockCount
        }
        return null
    }

    /**
     * Sets boardCapacity to the total lock count across all boards, not the target board's own
     * count.
     */
    fun resolveVend(json: JsonObject, channel: String): CodecResult<BoardVendSettings> {
        val target = resolveChannel(json, channel)
            ?: return CodecResult.failure("货道超出DDS锁数配置")
        return CodecResult.success(
            BoardVendSettings(
                boardCapacity = totalLocks(json),
                targetBoardAddress = target.boardAddress,
                targetLockNo = target.lockNo
            )
        )
    }

    /**
     * Includes the main board, so a 32-lock main board plus a 16-lock child gives 48.
     */
    fun totalLocks(json: JsonObject): Int = boards(json).sumOf { it.lockCount }
}
