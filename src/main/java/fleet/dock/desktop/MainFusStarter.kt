/*
 * Starts the desktop dock's main FUS stage and puts window manager setup behind it. On invocation
 * the starter gets the caches directory and the HTTP client from their deferred values. It hands
 * both to withMainFus, together with the region URL mapper, the dock version, a machine-id
 * function reference and a newly built WindowManagerSetup. Every other constructor value passes
 * unchanged into that WindowManagerSetup, so the starter keeps no state beyond what it received.
 */
package fleet.dock.desktop

import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.KeychainApi
import fleet.dock.api.RecentShips
import fleet.dock.api.ShipScope
import fleet.dock.bootstrap.DockModuleLayersStorage
import fleet.dock.bootstrap.DockStartupStatistics
import fleet.dock.bootstrap.FleetDistributionLayout
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.region.RegionSettings
import fleet.dock.impl.RunMode
import fleet.dock.impl.ShellEnv
import fleet.dock.impl.withMainFus
import fleet.dock.impl.fus.MachineIdManager
import fleet.dock.metadata.DockMetadata
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import java.nio.file.Path
import javax.net.ssl.TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Implements the suspend function type (CoroutineScope) -> Unit, so an instance can be passed
 * wherever such a function value is expected and run by calling it with a scope. Deferred
 * parameters are only stored at construction and are not awaited, so building a starter never
 * suspends.
 */
internal class MainFusStarter(
  private val dockPaths: Deferred<DockPaths>,
  private val httpClientApi: Deferred<HttpClientApi>,
  private val regionUrlMapper: suspend (String) -> String,
  private val dockVersion: String,
  private val mainThread: MainThread,
  private val dockResources: DesktopDockResources,
  private val userHome: Path,
  private val protocolName: String,
  private val args: Array<String>,
  private val normalizedArgs: Deferred<Array<String>>,
  private val shipScopeDeferred: CompletableDeferred<ShipScope>,
  private val recentShipsDeferred: CompletableDeferred<RecentShips>,
  private val localStorageCreationResult: Deferred<LocalStorageCreationResult>,
  private val dockMetadata: Deferred<DockMetadata>,
  private val shutdown: DockExit,
  private val runMode: RunMode,
  private val dock: DesktopDock,
  private val mainThreadContinuation: MainThread.MainThreadContinuation,
  private val startupStatistics: DockStartupStatistics,
  private val defaultThemeId: String,
  private val env: Deferred<ShellEnv>,
  private val localSettings: Deferred<Map<String, String>>,
  private val keychain: Deferred<KeychainApi?>,
  private val distributionLayout: FleetDistributionLayout,
  private val trustManagerDeferred: Deferred<TrustManager>,
  private val dockModuleLayersStorage: DockModuleLayersStorage,
  private val apiModuleLayer: ModuleLayer,
  private val machineId: Deferred<String>,
  private val httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
  private val regionSettings: RegionSettings,
  private val workspaceOnly: Boolean,
) : suspend (CoroutineScope) -> Unit {
  // Suspends until dockPaths completes, then until httpClientApi completes, in that order. If
  // either deferred fails, await rethrows its exception and withMainFus is never entered. A
  // completed Deferred returns the same value on every await, so anything that later awaits the
  // forwarded deferreds receives these same instances.
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    // The same reference is handed to the FUS setup and to the window manager setup
    val anonymizedMachineIdGenerator = MachineIdManager::getAnonymizedMachineId
    // The caches path must be registered under DockPathKeys.cachesPath; if getPath returns null,
    // the !! throws NullPointerException before withMainFus runs. Building the WindowManagerSetup
    // argument only stores references, so evaluating it cannot suspend or wait on a pending
    // deferred.
    withMainFus(
      dockPaths.await().getPath(DockPathKeys.cachesPath)!!,
      httpClientApi.await(),
      regionUrlMapper,
      dockVersion,
      anonymizedMachineIdGenerator,
      WindowManagerSetup(
        mainThread = mainThread,
        dockResources = dockResources,
        userHome = userHome,
        protocolName = protocolName,
        args = args,
        normalizedArgs = normalizedArgs,
        shipScopeDeferred = shipScopeDeferred,
        recentShipsDeferred = recentShipsDeferred,
        dockPaths = dockPaths,
        httpClientApi = httpClientApi,
        localStorageCreationResult = localStorageCreationResult,
        dockMetadata = dockMetadata,
        shutdown = shutdown,
        runMode = runMode,
        dock = dock,
        mainThreadContinuation = mainThreadContinuation,
        startupStatistics = startupStatistics,
        defaultThemeId = defaultThemeId,
        env = env,
        localSettings = localSettings,
        keychain = keychain,
        distributionLayout = distributionLayout,
        anonymizedMachineIdGenerator = anonymizedMachineIdGenerator,
        trustManagerDeferred = trustManagerDeferred,
        dockModuleLayersStorage = dockModuleLayersStorage,
        apiModuleLayer = apiModuleLayer,
        dockVersion = dockVersion,
        machineId = machineId,
        regionUrlMapper = regionUrlMapper,
        httpProxyConfigurationProvider = httpProxyConfigurationProvider,
        regionSettings = regionSettings,
        workspaceOnly = workspaceOnly
      )
    )
  }
}
