// Stand-in for the dock's networking module (fleet.net): the JDK's HTTP client with the dock's proxy
// settings and trust manager.
package fleet.net

import fleet.util.async.Resource
import fleet.util.async.resource
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.http.HttpClient
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Proxies by URL scheme, and the hosts (or their domains) reached without one. */
class HttpProxyConfiguration(private val proxies: Map<String, InetSocketAddress>, private val noProxy: List<String>) {
  val proxySelector: ProxySelector = object : ProxySelector() {
    override fun select(uri: URI): List<Proxy> {
      val host = uri.host.orEmpty()
      val address = proxies[uri.scheme]?.takeIf { noProxy.none { host == it || host.endsWith(".$it") } }
      return listOf(address?.let { Proxy(Proxy.Type.HTTP, it) } ?: Proxy.NO_PROXY)
    }

    override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
  }

  companion object {
    /** Reads `http_proxy`, `https_proxy` and `no_proxy` (either case), as a shell sets them. */
    fun readFromSettings(settings: Map<String, String>): HttpProxyConfiguration {
      val lower = settings.mapKeys { it.key.lowercase() }
      val proxies = listOf("http", "https").mapNotNull { scheme ->
        lower["${scheme}_proxy"]?.takeIf { it.isNotBlank() }?.let { value ->
          val uri = URI(if ("://" in value) value else "http://$value")
          scheme to InetSocketAddress(uri.host, if (uri.port == -1) 80 else uri.port)
        }
      }.toMap()
      val noProxy = lower["no_proxy"].orEmpty().split(',').map { it.trim().removePrefix(".") }.filter { it.isNotEmpty() }
      return HttpProxyConfiguration(proxies, noProxy)
    }
  }
}

/** The dock's HTTP client; built on first use, which is when the trust manager is first asked for. */
class HttpClientApi(private val create: suspend () -> HttpClient) {
  private val mutex = Mutex()
  private var client: HttpClient? = null

  suspend fun client(): HttpClient = mutex.withLock { client ?: create().also { client = it } }
}

fun httpClientApi(
  proxyProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  trustManagerProvider: suspend () -> TrustManager,
): Resource<HttpClientApi> = resource { consume ->
  val scope = this
  consume(HttpClientApi {
    val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManagerProvider()), null) }
    HttpClient.newBuilder().proxy(proxyProvider(scope).proxySelector).sslContext(sslContext).build()
  })
}
