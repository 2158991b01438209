/*
 * Checks, in one JVM, that a shell proxy variable routes the HTTP client and the trust manager is
 * fetched only on first use, and that the async helpers keep, close and fail jobs as the startup
 * stages rely on.
 */
package fleet.dock.desktop

import fleet.dock.impl.ShellEnv
import fleet.net.httpClientApi
import fleet.util.async.async
import fleet.util.async.resource
import fleet.util.async.track
import fleet.util.async.use
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DesktopDockRulesTest {
  @Test
  fun `the shell's proxy settings reach the HTTP client, which asks for the trust manager on first use`() = runBlocking {
    // Port 0 takes a free port; this socket acts as the proxy and answers one request with the
    // body "ok".
    ServerSocket(0).use { proxy ->
      var requestLine = ""
      val server = thread {
        proxy.accept().use { socket ->
          requestLine = socket.getInputStream().bufferedReader().readLine()
          socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".toByteArray())
        }
      }
      // dock.invalid never resolves, so a reply can only come through this proxy.
      val env = CompletableDeferred(ShellEnv(mapOf("HTTP_PROXY" to "http://127.0.0.1:${proxy.localPort}", "PATH" to "/bin")))
      var trustManagerAsked = false
      httpClientApi(HttpProxyConfigurationProvider(env), { trustManagerAsked = true; getTrustManager() }).use { api ->
        assertFalse(trustManagerAsked)
        val request = HttpRequest.newBuilder(URI("http://dock.invalid/status")).build()
        val response = api.client().send(request, HttpResponse.BodyHandlers.ofString())
        assertEquals("ok", response.body())
      }
      // The join makes requestLine visible here; a proxied request names the absolute URL in its
      // request line.
      server.join()
      assertEquals("GET http://dock.invalid/status HTTP/1.1", requestLine)
      assertTrue(trustManagerAsked)
    }
  }

  @Test
  fun `use keeps a job until its block ends and starts no lazy one, a resource stays open while used, a tracked failure fails the startup`() = runBlocking {
    // It was never started, so use only cancels it.
    val lazy = async(start = CoroutineStart.LAZY) { 1 }
    lazy.use { }
    assertTrue(lazy.isCancelled)

    val running = async { awaitCancellation() }
    use(running) { assertTrue(it.isActive) }
    assertTrue(running.isCancelled)

    var open = false
    val opened = resource<String> { consume -> open = true; try { consume("value") } finally { open = false } }
    // The value is awaited while the consumer runs, so the resource is still open; use returns
    // only after the opener's finally has closed it.
    val value = async(opened).use { it.await().also { assertTrue(open) } }
    assertEquals("value", value)
    assertFalse(open)

    assertThrows(IllegalStateException::class.java) {
      // The failing child fails coroutineScope, which cancels awaitCancellation; the inner
      // runBlocking keeps this failure off the test's own scope.
      runBlocking { coroutineScope { track(async { error("broken") }, "broken").use { awaitCancellation() } } }
    }
    // Keeps the test returning Unit, because JUnit needs void test methods.
    Unit
  }
}
