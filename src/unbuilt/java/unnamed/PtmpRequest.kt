package unnamed

import com.google.gson.JsonObject

/**
 * PTMP 请求数据
 */
data class PtmpRequest(
    val source: BoardType,
    val driverId: String?,
    val kind: ActionKind,
    val payload: JsonObject,
)
