package fleet.dock.desktop

import fleet.dock.impl.ShellEnv
import fleet.net.HttpProxyConfiguration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class HttpProxyConfigurationProvider(private val env: Deferred<ShellEnv>) : suspend (CoroutineScope) -> HttpProxyConfiguration {
  /**
   * Each call suspends until env completes. After that, await returns the stored ShellEnv without
   * waiting.
   */
  override suspend fun invoke(scope: CoroutineScope): HttpProxyConfiguration {
    // Proxy settings come from the shell environment; none means no proxy settings.
    val rawProxySettings = env.await().proxy ?: emptyMap()
    return HttpProxyConfiguration.readFromSettings(rawProxySettings)
  }
}
