package com.syravio.temon_set.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import unnamed.SystemConfig
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.net.URL

/**
 * Probes each target three ways: DNS lookup of its host, ICMP reachability of the resolved
 * address and an HTTP GET of the URL. Targets run in parallel on the IO dispatcher.
 */
object NetworkProber {
    private const val TIMEOUT_MS = 5000

    /** Baidu (public reachability) and the platform API this device talks to. */
    fun defaultTargets(): List<ProbeTarget> = listOf(
        ProbeTarget("baidu", "https://www.baidu.com/"),
        ProbeTarget("temon", SystemConfig.releaseBaseUrl),
    )

    /**
     * Accepts an http(s) URL with a host; input without a scheme gets "http://". Anything else
     * gives null.
     */
    fun parseUrl(input: String): ProbeTarget? {
        val text = input.trim().let { if (it.contains("://")) it else "http://$it" }
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        if (uri.host.isNullOrBlank()) return null
        return ProbeTarget("custom", text)
    }

    suspend fun probeAll(targets: List<ProbeTarget>): List<TargetResult> = withContext(Dispatchers.IO) {
        coroutineScope { targets.map { async { probe(it) } }.awaitAll() }
    }

    fun overallStatus(results: List<TargetResult>): OverallStatus {
        val webOk = results.count { it.web.status == ProbeStatus.SUCCESS }
        return when {
            webOk == results.size && results.all { it.icmp.status == ProbeStatus.SUCCESS } -> OverallStatus.ALL_SUCCESS
            webOk == results.size -> OverallStatus.WEB_AVAILABLE_ICMP_UNAVAILABLE
            webOk > 0 -> OverallStatus.PARTIAL_WEB_FAILURE
            results.all { it.dns.status != ProbeStatus.SUCCESS } -> OverallStatus.DNS_UNAVAILABLE
            else -> OverallStatus.NETWORK_UNAVAILABLE
        }
    }

    private fun probe(target: ProbeTarget): TargetResult {
        val host = runCatching { URI(target.url).host }.getOrNull()
        var address: InetAddress? = null
        val dns = timed {
            address = InetAddress.getByName(host ?: error("no host"))
            ProbeResult(ProbeStatus.SUCCESS)
        }
        val icmp = address?.let { resolved ->
            timed {
                if (resolved.isReachable(TIMEOUT_MS)) ProbeResult(ProbeStatus.SUCCESS)
                else ProbeResult(ProbeStatus.FAILED, message = "不可达")
            }
        } ?: ProbeResult(ProbeStatus.UNAVAILABLE, message = "无解析地址")
        val web = timed {
            val connection = URL(target.url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                val code = connection.responseCode
                ProbeResult(if (code in 200..399) ProbeStatus.SUCCESS else ProbeStatus.FAILED, httpCode = code)
            } finally {
                connection.disconnect()
            }
        }
        return TargetResult(target, dns, icmp, web)
    }

    /** Runs [block], adding its latency; a thrown error becomes FAILED with its message. */
    private inline fun timed(block: () -> ProbeResult): ProbeResult {
        val start = System.nanoTime()
        return runCatching(block)
            .getOrElse { ProbeResult(ProbeStatus.FAILED, message = it.message ?: it.javaClass.simpleName) }
            .let { if (it.status == ProbeStatus.SUCCESS) it.copy(latencyMs = (System.nanoTime() - start) / 1_000_000) else it }
    }
}
