/*
 * Starts local-storage creation during dock startup and then hands off to KeychainStage for the
 * keychain step. LocalStorageStage keeps the same startup inputs as KeychainStage, with two
 * exceptions. The normalized arguments arrive as invoke's second argument. The local-storage
 * result is produced by invoke itself. Invoke launches the body from
 * dockPaths.localStorageStartBody() as an async job in the given scope, then builds and runs
 * KeychainStage inside that job's use block.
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
import fleet.util.async.track
import fleet.util.async.use

import java.nio.file.Path

import javax.net.ssl.TrustManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Implementing the suspend function type lets callers treat the stage as a plain suspend lambda
 * that takes a scope and the normalized arguments. Those arguments stay a Deferred and are
 * forwarded without this stage awaiting them.
 */
class LocalStorageStage(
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
) : suspend (CoroutineScope, Deferred<Array<String>>) -> Unit {
  /**
   * scope.async starts the local-storage body in the caller's scope with default start, so
   * creation can proceed while the keychain stage is being set up. track labels the job
   * "localStorage".
   */
  override suspend operator fun invoke(scope: CoroutineScope, normalizedArgs: Deferred<Array<String>>) {
    // Local storage
    val localStorageDeferred = scope.async(block = dockPaths.localStorageStartBody()).track("localStorage")

    // The block parameter is typed by KeychainStage.invoke as
    // Deferred<LocalStorageCreationResult>, so the keychain stage receives local storage as a
    // Deferred rather than a finished value. The use block's receiver becomes the scope passed on
    // to KeychainStage.
    localStorageDeferred.use { localStorageCreationResult ->
      KeychainStage(
        dockPaths = dockPaths,
        runMode = runMode,
        httpClientApi = httpClientApi,
        reportingEnabled = reportingEnabled,
        dockVersion = dockVersion,
        mainThread = mainThread,
        dockResources = dockResources,
        userHome = userHome,
        protocolName = protocolName,
        args = args,
        normalizedArgs = normalizedArgs,
        shipScopeDeferred = shipScopeDeferred,
        recentShipsDeferred = recentShipsDeferred,
        dockMetadata = dockMetadata,
        shutdown = shutdown,
        desktopDock = desktopDock,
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
      ).invoke(this, localStorageCreationResult)
    }
  }
}
