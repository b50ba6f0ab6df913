// Stand-in for the object-storage SDK client (OSSClient in the Aliyun OSS Android SDK, not served).
// It puts the file over HTTP (OkHttp) to the storage host, signed with the upload token's STS key
// (HMAC-SHA1 over verb, content headers, date, x-oss-* headers and /bucket/key), sends the upload
// callback as the x-oss-callback header, and reports progress. The endpoint the code names is not
// called: the setting temon.oss.endpoint / TEMON_OSS_ENDPOINT points it at this machine (default:
// the platform stand-in, <temon.platform.url>oss, i.e. http://127.0.0.1:8090/oss).
package unnamed

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Okio

class OssClientWrapper(
    private val context: Context,
    endpoint: String,
    private val credentialProvider: StsCredentialProvider
) {
    /** Where puts go on this machine; [endpoint] (the public storage host) is only logged. */
    val targetEndpoint: String = localEndpoint().trimEnd('/')

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    @Throws(ClientErrorException::class, ServiceErrorException::class)
    fun putObject(request: PutRequest): PutResult {
        val file = File(request.uploadFilePath)
        if (!file.isFile) throw ClientErrorException("file not found: ${request.uploadFilePath}")
        val resource = "/${request.bucket}/${request.key}"
        val contentType = "application/octet-stream"
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())
        val ossHeaders = sortedMapOf<String, String>()
        credentialProvider.securityToken?.let { ossHeaders["x-oss-security-token"] = it }
        request.callbackParam.takeIf { it.isNotEmpty() }?.let {
            ossHeaders["x-oss-callback"] = Base64.getEncoder().encodeToString(Gson().toJson(it).toByteArray())
        }
        val toSign = "PUT\n\n$contentType\n$date\n" + ossHeaders.entries.joinToString("") { "${it.key}:${it.value}\n" } + resource
        val builder = Request.Builder()
            .url(targetEndpoint + resource)
            .put(ProgressBody(request, file, MediaType.parse(contentType)))
            .header("Date", date)
            .header("Authorization", "OSS ${credentialProvider.accessKeyId}:${sign(credentialProvider.accessKeySecret.orEmpty(), toSign)}")
        ossHeaders.forEach { (k, v) -> builder.header(k, v) }
        val response = try {
            client.newCall(builder.build()).execute()
        } catch (e: IOException) {
            throw ClientErrorException(e.message, e)
        }
        response.use {
            val body = try { it.body()?.string() } catch (e: IOException) { throw ClientErrorException(e.message, e) }
            val requestId = it.header("x-oss-request-id")
            if (it.code() == 200) return PutResult(requestId, 200, body)
            // Any other status (203 = callback failed, 4xx/5xx) carries an error document.
            throw ServiceErrorException(
                xml(body, "RequestId") ?: requestId, xml(body, "Code") ?: it.code().toString(), xml(body, "HostId"), body)
        }
    }

    private class ProgressBody(val request: PutRequest, val file: File, val type: MediaType?) : RequestBody() {
        // Taken once: a log file grows while it is put (the upload's own records), and the put
        // sends this many bytes.
        private val total = file.length()
        override fun contentType(): MediaType? = type
        override fun contentLength(): Long = total
        override fun writeTo(sink: BufferedSink) {
            var sent = 0L
            Okio.source(file).use { source ->
                val buffer = okio.Buffer()
                while (sent < total) {
                    val n = source.read(buffer, minOf(8192L, total - sent))
                    if (n == -1L) break
                    sink.write(buffer, n)
                    sent += n
                    request.progressCallback?.invoke(request, sent, total)
                }
            }
        }
    }

    companion object {
        fun localEndpoint(): String = setting("temon.oss.endpoint", "TEMON_OSS_ENDPOINT")
            ?: ((setting("temon.platform.url", "TEMON_PLATFORM_URL") ?: "http://127.0.0.1:8090/").trimEnd('/') + "/oss")

        private fun setting(property: String, env: String): String? =
            System.getProperty(property)?.takeIf { it.isNotBlank() } ?: System.getenv(env)?.takeIf { it.isNotBlank() }

        private fun sign(secret: String, toSign: String): String {
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA1"))
            return Base64.getEncoder().encodeToString(mac.doFinal(toSign.toByteArray()))
        }

        private fun xml(body: String?, tag: String): String? =
            body?.let { Regex("<$tag>([^<]*)</$tag>").find(it)?.groupValues?.get(1) }
    }
}
