package com.syravio.temon_set.network

/** One address the network test probes; [key] names its result row ("baidu", "temon", "custom"). */
data class ProbeTarget(val key: String, val url: String)

/** The outcome of one probe: UNAVAILABLE when it could not run (e.g. no address to ping). */
enum class ProbeStatus { SUCCESS, FAILED, UNAVAILABLE }

data class ProbeResult(
    val status: ProbeStatus,
    val httpCode: Int? = null,
    val latencyMs: Long? = null,
    val message: String? = null,
)

/** DNS, ICMP and web results of one target. */
data class TargetResult(
    val target: ProbeTarget,
    val dns: ProbeResult,
    val icmp: ProbeResult,
    val web: ProbeResult,
)

/** The page's one-line verdict over all targets. */
enum class OverallStatus {
    ALL_SUCCESS,
    WEB_AVAILABLE_ICMP_UNAVAILABLE,
    PARTIAL_WEB_FAILURE,
    NETWORK_UNAVAILABLE,
    DNS_UNAVAILABLE,
}
