/*
 * Runs the keychain step of dock startup and then hands control to KeychainBlock. A KeychainStage
 * keeps the startup inputs as fields. Its invoke builds the keychain resource from the dock paths,
 * starts it asynchronously and tracks it under the label "keychain". It then builds a fresh
 * KeychainBlock inside that resource's use block and runs it there. KeychainBlock receives every
 * stored field, the local-storage Deferred given to invoke, and the keychain value the resource
 * yields, which is null outside the default run mode. Invoke itself awaits none of the Deferred
 * inputs and passes them on as Deferred.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.util.async.async
import fleet.util.async.resource
import fleet.util.async.resourceOf
import fleet.util.async.track
import fleet.util.async.use

import java.nio.file.Path

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * One startup stage: it sets up the keychain resource, then runs KeychainBlock inside it,
 * passing every input below through unchanged. LocalStorageStage builds this class, so a new
 * dependency has to be added to both.
 */
class KeychainStage(
  private val dockPaths: Deferred<DockPaths>,
  private val runMode: RunMode,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val reportingEnabled: Boolean,
  private val dockVersion: String,
  private val mainThread: MainThread,
  private val dockResources: DesktopDockResources,
  private val userHome: Path,
  private val protocolName: String,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val shutdown: DockExit,
  private val desktopDock: DesktopDock,
  private val mainThreadContinuation: MainThread.MainThreadContinuation,
  private val startupStatistics: DockStartupStatistics,
  private val defaultThemeId: String,
  private val env: Deferred<ShellEnv>,
  private val localSettings: Deferred<Map<String, String>>,
  private val distributionLayout: FleetDistributionLayout,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
  private val machineId: Deferred<String>,
  private val httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  private val workspaceOnly: Boolean,
) {
  /**
   * Any run mode other than RunMode.Default falls to resourceOf(null), so KeychainBlock then gets
   * null as its keychain argument. In RunMode.Default, the resource body built from dockPaths
   * supplies the keychain. The resource(...) expression is evaluated before takeIf tests the mode,
   * so the mode only decides which of the two resources is started. Once started, that resource is
   * tracked under the label "keychain".
   */
  suspend operator fun invoke(scope: CoroutineScope, localStorageCreationResult: Deferred<LocalStorageCreationResult>) {
    // Keychain; only opened in the default run mode, otherwise an empty resource
    val keychainResource = (resource(dockPathsResourceBody(dockPaths)).takeIf { runMode is RunMode.Default } ?: resourceOf(null))
      .async()
      .track("keychain")

    // KeychainBlock runs as the block of use, so it sits inside the keychain resource's scope
    // rather than after it. The keychain arrives as its invoke argument.
    keychainResource.use {
      // A new KeychainBlock is built on each invoke from the stage's fields plus two values that
      // only exist at run time: the local-storage Deferred from the caller and the keychain handed
      // in by use. The desktop dock goes in under the parameter name dock, not desktopDock.
      KeychainBlock(
        httpClientApi = httpClientApi,
        reportingEnabled = reportingEnabled,
        dockPaths = dockPaths,
        dockVersion = dockVersion,
        mainThread = mainThread,
        dockResources = dockResources,
        userHome = userHome,
        protocolName = protocolName,
        args = args,
        normalizedArgs = normalizedArgs,
        shipScopeDeferred = shipScopeDeferred,
        recentShipsDeferred = recentShipsDeferred,
        localStorageCreationResult = localStorageCreationResult,
        dockMetadata = dockMetadata,
        shutdown = shutdown,
        runMode = runMode,
        dock = desktopDock,
        mainThreadContinuation = mainThreadContinuation,
        startupStatistics = startupStatistics,
        defaultThemeId = defaultThemeId,
        env = env,
        localSettings = localSettings,
        distributionLayout = distributionLayout,
        trustManagerDeferred = trustManagerDeferred,
        dockModuleLayersStorage = dockModuleLayersStorage,
        apiModuleLayer = apiModuleLayer,
        machineId = machineId,
        httpProxyConfigurationProvider = httpProxyConfigurationProvider,
        workspaceOnly = workspaceOnly,
      ).invoke(this, it)
    }
  }
}
