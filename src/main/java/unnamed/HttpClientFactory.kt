/*
 * Builds OkHttp clients with fixed timeouts, connection retry and a network-summary interceptor,
 * and forces TLS 1.2 on old devices. newClient calls newBuilder, which sets up the builder, adds
 * the certificate pinner when one exists, then passes the builder through enableTls12.
 * applyCertificatePinner does the same pinner step for builders made elsewhere.
 * certificatePinner's getter returns null and hostPins is empty, so no pin is added.
 */
package unnamed

import android.os.Build
import com.syravio.temon_base.helper.util.NetworkSummaryInterceptor
import com.syravio.temon_base.helper.util.Tls12SocketFactory
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

object HttpClientFactory {
    @JvmField
    val hostPins: Map<String, List<String>> = emptyMap()

    val certificatePinner: CertificatePinner?
        get() = null

    fun enableTls12(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // TLS 1.2 is only forced on devices below API 20
        if (Build.VERSION.SDK_INT >= 20) {
            return builder
        }
        try {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            // If the default factory offers no X509TrustManager, first throws and the catch
            // returns the builder without any TLS change.
            val trustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
            val sslContext = SSLContext.getInstance("TLSv1.2")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            val socketFactory = sslContext.socketFactory
            // The SSL context wraps the platform default trust manager, so certificates are still
            // checked against the system trust store.
            builder.sslSocketFactory(Tls12SocketFactory(socketFactory), trustManager)
            // Connection specs are tried in order: modern TLS limited to 1.2, then compatible TLS,
            // then cleartext.
            builder.connectionSpecs(
                listOf(
                    ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build(),
                    ConnectionSpec.COMPATIBLE_TLS,
                    ConnectionSpec.CLEARTEXT
                )
            )
        } catch (e: Exception) {
        }
        return builder
    }

    fun applyCertificatePinner(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        certificatePinner?.let { builder.certificatePinner(it) }
        return builder
    }

    fun newBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(NetworkSummaryInterceptor(source = "HTTP-DOWNLOAD"))

        certificatePinner?.let { builder.certificatePinner(it) }
        return enableTls12(builder)
    }

    fun newClient(): OkHttpClient {
        return newBuilder().build()
    }
}
